/*
 * Keeps colour curves as lists of (input, output) points for four channels, draws the selected one
 * as a box in the photo's corner and reshapes it by dragging. Each change to the points (reset,
 * resampling, loading, dragging) ends in notifyChanged, which turns all four lists via getValues
 * and CurveMapper into one colour map for the PhotoView. points and pointCounts are updated
 * together and must stay in step. draw must run before onTouch can claim touches, because it sets
 * the box used for hit tests. Curves persist as "c0".."c3" strings through getValues and
 * applyValues, and point counts separately through getPointCountsString and applySavedPoints.
 */
package app.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import base.settings.SettingsStore;
import core.editor.PhotoView;

/**
 * Curve overlay of the colour curve pages. Keeps control points for channels 0..2 (R, G, B) and
 * 3 (RGB), draws the selected curve over the photo and lets the user drag its points. Every change
 * reaches the page as PhotoView event 11 with the resulting colour map.
 */
public class CurveController {
    private final PhotoView photoView;
    /**
     * Per channel an array of {input, output} pairs in 0..255 with input increasing left to right;
     * index 3 is the composite curve, which draw and onTouch use by default.
     */
    private final int[][][] points = new int[4][][];
    /**
     * Point count per channel, which resampling keeps and reuses; reset at construction reads
     * these as the initial counts.
     */
    private final int[] pointCounts = {2, 2, 2, 2};
    private int channel = 3;
    private String[] channelNames;
    private long[][] histogram;
    /**
     * Index of the point under the finger, or -1 when no drag is running; ACTION_MOVE is ignored
     * while it is -1.
     */
    private int dragIndex = -1;
    /**
     * Screen rectangle of the curve, set only by draw; it stays empty until the first draw, so
     * onTouch and getValue treat it as "no overlay yet".
     */
    private final RectF box = new RectF();
    /**
     * Height of the last drawn view, used by getValue to work out the box's share of the screen.
     */
    private int viewHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CurveController(PhotoView photoView) {
        this.photoView = photoView;
        // reset fills points channel by channel; notifyChanged skips the first three calls because
        // later channels are still null.
        reset();
    }

    public void reset() {
        for (int ch = 0; ch < 4; ch++) {
            applyDefaultCurve(ch);
        }
    }

    /**
     * Puts the identity line back on one channel with its current point count.
     */
    public void applyDefaultCurve(int ch) {
        // Builds evenly spaced points on the diagonal; with n 5 the inputs are 0, 64, 128, 191,
        // 255 and each output equals its input.
        final int n = Math.max(2, pointCounts[ch]);
        points[ch] = new int[n][];
        for (int i = 0; i < n; i++) {
            final int x = Math.round(255f * i / (n - 1));
            points[ch][i] = new int[]{x, x};
        }
        notifyChanged();
    }

    /**
     * counts is getPointCountsString's form, "n0,n1,n2,n3".
     */
    public void applySavedPoints(String counts) {
        if (counts == null || counts.isEmpty()) {
            return;
        }
        // Fewer than four parts leave the remaining channels untouched, and a part that isn't a
        // number is skipped rather than aborting.
        final String[] parts = counts.split(",");
        for (int ch = 0; ch < 4 && ch < parts.length; ch++) {
            try {
                // setPointCount resamples the channel's current curve, so the saved counts should
                // be applied after the saved points, not before.
                setPointCount(ch, Integer.parseInt(parts[ch].trim()));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    public String getPointCountsString() {
        return pointCounts[0] + "," + pointCounts[1] + "," + pointCounts[2] + "," + pointCounts[3];
    }

    public int getPointCount(int ch) {
        return pointCounts[ch];
    }

    /**
     * Re-samples the channel's curve at n evenly spaced points. Returns false when n is out of
     * 2..16 or unchanged.
     */
    public boolean setPointCount(int ch, int n) {
        // Returning before touching any state also avoids a needless notifyChanged when the count
        // is unchanged.
        if (n < 2 || n > 16 || n == pointCounts[ch]) {
            return false;
        }
        // The old curve is sampled through its 256-entry lookup before points is replaced; for n 3
        // the new inputs are 0, 128 and 255 and their outputs are the old curve's values there.
        final int[] lut = CurveMapper.toLookup(points[ch]);
        pointCounts[ch] = n;
        points[ch] = new int[n][];
        for (int i = 0; i < n; i++) {
            final int x = Math.round(255f * i / (n - 1));
            points[ch][i] = new int[]{x, lut[x]};
        }
        notifyChanged();
        return true;
    }

    public void applyValues(SettingsStore.FilterValues values) {
        if (values == null) {
            return;
        }
        for (int ch = 0; ch < 4; ch++) {
            // A missing key falls back to "", and the point count then follows whatever list
            // length CurveMapper.parsePoints returns.
            points[ch] = CurveMapper.parsePoints(values.getString("c" + ch, ""));
            pointCounts[ch] = points[ch].length;
        }
        notifyChanged();
    }

    public SettingsStore.FilterValues getValues() {
        final SettingsStore.FilterValues values = new SettingsStore.FilterValues();
        for (int ch = 0; ch < 4; ch++) {
            values.putString("c" + ch, CurveMapper.formatPoints(points[ch]));
        }
        return values;
    }

    public void applyChannelToAll(int ch) {
        for (int i = 0; i < 4; i++) {
            if (i != ch) {
                // Each channel gets its own deep copy, so dragging a point on one channel later
                // does not move the same point on the others.
                points[i] = copy(points[ch]);
                pointCounts[i] = pointCounts[ch];
            }
        }
        notifyChanged();
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int ch) {
        channel = Math.max(0, Math.min(3, ch));
        photoView.postInvalidate();
    }

    public void setChannelNames(String[] names) {
        channelNames = names;
    }

    public void setHistogram(long[][] histogram) {
        this.histogram = histogram;
        photoView.postInvalidate();
    }

    /**
     * Share of the view the curve box takes; the page folds its controls below one half.
     */
    public float getValue() {
        // Box height over view height, capped at 1; with a 1080 by 1920 view the box is 648
        // pixels, giving about 0.34. The Math.max guards against a zero height before the first
        // draw.
        return box.isEmpty() ? 1f : Math.min(1f, box.height() / Math.max(1f, viewHeight));
    }

    public void clear() {
        dragIndex = -1;
        histogram = null;
    }

    /**
     * Reads a Photoshop .acv file, or "c0=.." .. "c3=.." lines (the form getValues stores).
     */
    public boolean loadCurves(Context context, Uri uri) {
        // Photoshop .acv: BE16 version (1 or 4), curve count, then per curve a point count and
        // (output, input) pairs; curve 0 is the composite, 1..3 red, green, blue.
        final short[] acv = readShorts(context, uri);
        // Only a version of 1 or 4 and a positive curve count are taken as binary curves; anything
        // else falls through to the text form.
        if (acv != null && acv.length >= 2 && (acv[0] == 1 || acv[0] == 4) && acv[1] > 0) {
            // Maps the file's curve order (composite, red, green, blue) onto this class's channel
            // order.
            final int[] channelOf = {3, 0, 1, 2};
            int pos = 2;
            int loaded = 0;
            final int[][][] loadedPoints = new int[4][][];
            for (int c = 0; c < acv[1] && c < channelOf.length && pos < acv.length; c++) {
                final int n = acv[pos++];
                // A bad point count or a curve that runs past the data returns false before
                // anything is applied, because the loaded curves are only copied into points after
                // the whole loop.
                if (n < 2 || n > 16 || pos + n * 2 > acv.length) {
                    return false;
                }
                final int[][] pts = new int[n][];
                for (int i = 0; i < n; i++) {
                    // Values are stored as output then input and are clamped, since readShorts
                    // yields signed 16-bit numbers.
                    final int out = Math.max(0, Math.min(255, acv[pos++]));
                    final int in = Math.max(0, Math.min(255, acv[pos++]));
                    pts[i] = new int[]{in, out};
                }
                loadedPoints[channelOf[c]] = pts;
                loaded++;
            }
            if (loaded > 0) {
                // Channels the file does not cover keep their current curves.
                for (int ch = 0; ch < 4; ch++) {
                    if (loadedPoints[ch] != null) {
                        points[ch] = loadedPoints[ch];
                        pointCounts[ch] = loadedPoints[ch].length;
                    }
                }
                notifyChanged();
                return true;
            }
            return false;
        }
        final SettingsStore.FilterValues values = readValues(context, uri);
        if (values == null) {
            return false;
        }
        applyValues(values);
        return true;
    }

    /**
     * Reads a Photoshop .alv file, or text levels files giving black, gray (gamma x100) and
     * white points per channel: "l0=black,gamma,
     * white" .. "l3=..". They become 3-point curves.
     */
    public boolean importLevels(Context context, Uri uri) {
        // Photoshop .alv: BE16 version 2, then records of input black, input white, output black,
        // output white and gamma x100; record 0 is the composite, 1..3 red, green, blue.
        final short[] alv = readShorts(context, uri);
        // Requires version 2 and at least four five-value records after the version.
        if (alv != null && alv.length >= 1 + 4 * 5 && alv[0] == 2) {
            final int[] channelOf = {3, 0, 1, 2};
            for (int r = 0; r < 4; r++) {
                final int o = 1 + r * 5;
                final int black = Math.max(0, Math.min(254, alv[o]));
                // white is forced above black, so the curve's inputs always increase.
                final int white = Math.max(black + 1, Math.min(255, alv[o + 1]));
                final int outBlack = Math.max(0, Math.min(255, alv[o + 2]));
                final int outWhite = Math.max(0, Math.min(255, alv[o + 3]));
                final float gamma = Math.max(10, alv[o + 4]) / 100f;
                final int ch = channelOf[r];
                // A gamma within 0.005 of 1, or a range too narrow for a middle point, gives a
                // straight two-point line.
                if (Math.abs(gamma - 1f) < 0.005f || white - black < 2) {
                    points[ch] = new int[][]{{black, outBlack}, {white, outWhite}};
                } else {
                    final int mid = (black + white) / 2;
                    // The middle output follows the gamma: with gamma 2, black 0, white 255 and
                    // outputs 0..255, mid is 127 and midOut is round(255 × 0.7071) = 180.
                    final int midOut = outBlack + Math.round((outWhite - outBlack) * (float) Math.pow(0.5, 1.0 / gamma));
                    points[ch] = new int[][]{{black, outBlack}, {mid, midOut}, {white, outWhite}};
                }
                pointCounts[ch] = points[ch].length;
            }
            notifyChanged();
            return true;
        }
        final SettingsStore.FilterValues values = readValues(context, uri);
        if (values == null) {
            return false;
        }
        boolean any = false;
        for (int ch = 0; ch < 4; ch++) {
            final String s = values.getString("l" + ch, null);
            if (s == null) {
                continue;
            }
            final String[] p = s.split(",");
            // A missing field or a non-number skips that channel only; other channels in the file
            // are still applied.
            try {
                final int black = Integer.parseInt(p[0].trim());
                final float gamma = Integer.parseInt(p[1].trim()) / 100f;
                final int white = Integer.parseInt(p[2].trim());
                final int mid = (black + white) / 2;
                // Here the outputs always span 0..255, and the gamma is floored at 0.01 so the
                // exponent stays finite.
                final int midOut = Math.round(255f * (float) Math.pow(0.5, 1.0 / Math.max(0.01f, gamma)));
                points[ch] = new int[][]{{black, 0}, {mid, midOut}, {white, 255}};
                pointCounts[ch] = 3;
                any = true;
            } catch (RuntimeException ignored) {
            }
        }
        if (any) {
            notifyChanged();
        }
        // Without any "l" key nothing changes and false is returned.
        return any;
    }

    //
    // Overlay: drawn and touched by PhotoView while set with setOverlayController
    //
    public void draw(Canvas canvas, int viewWidth, int viewHeight) {
        this.viewHeight = viewHeight;
        // The box is 60% of the shorter view side, inset 16 pixels from the top and right edges.
        final float size = Math.min(viewWidth, viewHeight) * 0.6f;
        box.set(viewWidth - size - 16, 16, viewWidth - 16, 16 + size);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x80000000);
        canvas.drawRect(box, paint);
        final int color = channel == 0 ? Color.RED : channel == 1 ? Color.GREEN : channel == 2 ? Color.BLUE : Color.WHITE;
        if (histogram != null && channel < histogram.length) {
            // Histogram bars are scaled to the tallest bin; starting max at 1 keeps an all-zero
            // histogram from dividing by zero.
            long max = 1;
            for (long v : histogram[channel]) {
                max = Math.max(max, v);
            }
            paint.setColor(0x40ffffff);
            for (int i = 0; i < histogram[channel].length && i < 256; i++) {
                final float x = box.left + box.width() * i / 255f;
                canvas.drawLine(x, box.bottom, x, box.bottom - box.height() * histogram[channel][i] / max, paint);
            }
        }
        // The drawn line is the curve's lookup table, not straight segments between points, so it
        // shows exactly the mapping that will be applied.
        final int[] lut = CurveMapper.toLookup(points[channel]);
        final Path path = new Path();
        for (int i = 0; i < 256; i++) {
            final float x = box.left + box.width() * i / 255f;
            final float y = box.bottom - box.height() * lut[i] / 255f;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(color);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        for (int[] p : points[channel]) {
            canvas.drawCircle(box.left + box.width() * p[0] / 255f, box.bottom - box.height() * p[1] / 255f, 10, paint);
        }
        if (channelNames != null && channel < channelNames.length && channelNames[channel] != null) {
            paint.setTextSize(28);
            canvas.drawText(channelNames[channel], box.left + 8, box.top + 32, paint);
        }
    }

    /**
     * Returns true when the touch belongs to the curve box.
     */
    public boolean onTouch(MotionEvent event) {
        if (box.isEmpty()) {
            return false;
        }
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (!box.contains(x, y)) {
                    return false;
                }
                // A press anywhere in the box picks the nearest point by squared distance, so a
                // point can be grabbed without hitting it exactly.
                float best = Float.MAX_VALUE;
                dragIndex = -1;
                for (int i = 0; i < points[channel].length; i++) {
                    final float px = box.left + box.width() * points[channel][i][0] / 255f;
                    final float py = box.bottom - box.height() * points[channel][i][1] / 255f;
                    final float d = (px - x) * (px - x) + (py - y) * (py - y);
                    if (d < best) {
                        best = d;
                        dragIndex = i;
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragIndex < 0) {
                    return false;
                }
                final int[][] pts = points[channel];
                int px = Math.round((x - box.left) / box.width() * 255f);
                final int py = Math.max(0, Math.min(255, Math.round((box.bottom - y) / box.height() * 255f)));
                // A point stays between its neighbours; the end points move inside 0..255.
                final int minX = dragIndex == 0 ? 0 : pts[dragIndex - 1][0] + 1;
                final int maxX = dragIndex == pts.length - 1 ? 255 : pts[dragIndex + 1][0] - 1;
                // px is not limited to the box first; the neighbour limits also clamp a finger
                // dragged outside the box.
                pts[dragIndex][0] = Math.max(minX, Math.min(maxX, px));
                pts[dragIndex][1] = py;
                notifyChanged();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting the finger reports the touch as handled only if a drag had started.
                final boolean had = dragIndex >= 0;
                dragIndex = -1;
                return had;
        }
        return false;
    }

    private void notifyChanged() {
        // Skips the update while a channel is still unset, as during construction.
        if (photoView != null && points[0] != null && points[1] != null && points[2] != null && points[3] != null) {
            photoView.onCurveChanged(CurveMapper.toColorMap(getValues()));
        }
    }

    private static int[][] copy(int[][] src) {
        final int[][] dst = new int[src.length][];
        for (int i = 0; i < src.length; i++) {
            dst[i] = src[i].clone();
        }
        return dst;
    }

    /**
     * The file as big-endian 16-bit values, or null when it can't be read or is over 64 KB.
     */
    private static short[] readShorts(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            final byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
                // Reading stops with null once more than 65536 bytes have arrived.
                if (bytes.size() > 65536) {
                    return null;
                }
            }
            final byte[] b = bytes.toByteArray();
            // Bytes are paired big-endian; an odd trailing byte is dropped.
            final short[] out = new short[b.length / 2];
            for (int i = 0; i < out.length; i++) {
                out[i] = (short) (((b[i * 2] & 0xff) << 8) | (b[i * 2 + 1] & 0xff));
            }
            return out;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static SettingsStore.FilterValues readValues(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            final SettingsStore.FilterValues values = new SettingsStore.FilterValues();
            String line;
            boolean any = false;
            while ((line = reader.readLine()) != null) {
                final int eq = line.indexOf('=');
                // Lines without "=" or with an empty key are skipped; keys and values are trimmed.
                if (eq > 0) {
                    values.putString(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    any = true;
                }
            }
            // null when no key line was found, which makes the callers return false.
            return any ? values : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
