package app.drawing;

import android.graphics.DashPathEffect;

/** This class defines a dash pattern */
public class DashPattern {

    // dash pattern
    private float phase = 0;
    private String pattern = ""; // 1:1:2:4
    private int scale = 0; // scaling factor to be applied to pattern intervals

    // derived values
    private boolean valid = false;
    private float []intervals;
    private DashPathEffect dashEffect;



    /**
     * Recomputes only when phase, pattern or scale differ. A null pattern is treated as empty,
     * which gives no effect.
     */
    public void setDashPattern(float phase, String pattern, int scale) {
        if(pattern == null)
            pattern = "";
        if(phase == this.phase && this.pattern.equals(pattern) && this.scale == scale)
            return;
        this.phase = phase;
        this.pattern = pattern;
        this.scale = scale;
        // check for valid pattern
        valid = false;
        dashEffect = null;
        if(this.pattern.isEmpty())
            return;
        int minSize = 2;
        // Never less than 1. For example, phase 50 and scale 4 give 2.
        float phasePx = Math.max(this.phase * this.scale / 100.0f, 1.0f);
        String []segments = this.pattern.split(":");
        // An odd trailing segment is dropped, so "1:2:3" uses only "1:2".
        int resultSize = (segments.length / 2) * 2; // convert to an even number
        if(resultSize < minSize)
            return;
        valid = true;
        if(intervals == null || intervals.length != resultSize)
            intervals = new float[resultSize];
        for(int a = 0; a< resultSize; a++) {
            float value;
            try {
                value = Float.parseFloat(segments[a]);
                if(value < 1)
                    value = 1;
            } catch(Throwable ignored) {
                // On a parse error the pattern stays invalid. The intervals may be partly
                // overwritten, but they are not returned while invalid.
                valid = false;
                return;
            }
            intervals[a] = computeInterval(this.phase, phasePx, (a % 2 == 0), value);
        }
    }

    private static float computeInterval(float phase100, float phasePx, boolean even, float value) {
        if(even) { // dash length
            // For example, with phase 2, phasePx 2 and value 3, a dash is 3·2 + 2·2 = 10.
            return (value * phasePx) + ((value - 1) * phase100);
        } else { // gap length
            // With the same inputs, a gap is 3·(2+2) + 2 = 14.
            return (value * (phasePx + phase100)) + phase100;
        }
    }


    /** Return dash path effect, or null if not set */
    public DashPathEffect getDashPathEffect() {
        if(valid) {
            if(dashEffect == null) {
                // Created lazily and cached until setDashPattern changes the inputs, which clears
                // it.
                dashEffect = new DashPathEffect(intervals, 0);
            }
            return dashEffect;
        }
        return null;
    }

    /** Return dash intervals, or null if not set */
    public float[] getIntervals() {
        // Returns the internal array itself, which is reused across pattern changes of equal
        // length.
        if(valid)
            return intervals;
        return null;
    }

    /** Return a dash path effect scaled by the given scale and phase, null if parameters are invalid */
    public static DashPathEffect buildDashEffect(int phase100, String pattern, int scale) {
        if(pattern == null)
            return null;
        int minSize = 2;
        // Same rules as setDashPattern but without caching, and any unparsable segment gives null.
        float phasePx = Math.max(phase100 * scale / 100.0f, 1.0f);
        String []segments = pattern.split(":");
        float []intervals;
        int resultSize = (segments.length / 2) * 2;
        if(resultSize < minSize)
            return null;
        intervals = new float[resultSize];
        for(int a = 0; a < resultSize; a++) {
            float value;
            try {
                value = Float.parseFloat(segments[a]);
            } catch(Throwable ignored) {
                return null;
            }
            if(value < 1) {
                value = 1;
            }
            intervals[a] = computeInterval(phase100, phasePx, (a % 2 == 0), value);
        }
        return new DashPathEffect(intervals, 0);
    }


}
