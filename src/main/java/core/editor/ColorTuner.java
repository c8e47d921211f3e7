package core.editor;

import android.graphics.ColorMatrix;

/**
 * Colour page adjustments as one colour matrix. Channels: 0 exposure (-127..127), 1 brightness
 * (-127..127), 2 contrast (-127..127), 3 saturation (0..200, 100 = none), 4 temperature in
 * kelvin (3000..17000, 6500 = none), 5 tint green (-100..100), 6 hue (-180..180).
 */
public class ColorTuner {
    private static final int[] DEFAULTS = {0, 0, 0, 100, 6500, 0, 0};
    private final int[] values = DEFAULTS.clone();
    private final PhotoView view;

    ColorTuner(PhotoView view) {
        this.view = view;
    }

    public void setParameter(int channel, int value) {
        if (channel < 0 || channel >= values.length || values[channel] == value) {
            return;
        }
        values[channel] = value;
        if (view != null) {
            view.onColorTunerChanged();
        }
    }

    public int getParameter(int channel) {
        return values[channel];
    }

    public void reset() {
        System.arraycopy(DEFAULTS, 0, values, 0, values.length);
    }

    public boolean isDefault() {
        for (int i = 0; i < values.length; i++) {
            if (values[i] != DEFAULTS[i]) {
                return false;
            }
        }
        return true;
    }

    public ColorMatrix getMatrix() {
        final ColorMatrix m = new ColorMatrix();
        // exposure: a gain of 2^(v/64)
        final float gain = (float) Math.pow(2.0, values[0] / 64.0);
        m.postConcat(new ColorMatrix(new float[]{gain, 0, 0, 0, 0, 0, gain, 0, 0, 0, 0, 0, gain, 0, 0, 0, 0, 0, 1, 0}));
        // brightness: an offset
        final float b = values[1];
        m.postConcat(new ColorMatrix(new float[]{1, 0, 0, 0, b, 0, 1, 0, 0, b, 0, 0, 1, 0, b, 0, 0, 0, 1, 0}));
        // contrast: a slope around 128
        final float c = (values[2] + 127f) / 127f;
        final float t = 128f * (1f - c);
        m.postConcat(new ColorMatrix(new float[]{c, 0, 0, 0, t, 0, c, 0, 0, t, 0, 0, c, 0, t, 0, 0, 0, 1, 0}));
        final ColorMatrix sat = new ColorMatrix();
        sat.setSaturation(values[3] / 100f);
        m.postConcat(sat);
        // temperature: warmer below 6500 K raises red and lowers blue
        final float k = (6500f - values[4]) / 10500f;
        final float r = 1f + 0.3f * k;
        final float bl = 1f - 0.3f * k;
        final float g = 1f + values[5] / 400f;
        m.postConcat(new ColorMatrix(new float[]{r, 0, 0, 0, 0, 0, g, 0, 0, 0, 0, 0, bl, 0, 0, 0, 0, 0, 1, 0}));
        if (values[6] != 0) {
            final ColorMatrix hue = new ColorMatrix();
            final double a = Math.toRadians(values[6]);
            final float cos = (float) Math.cos(a);
            final float sin = (float) Math.sin(a);
            final float lr = 0.213f, lg = 0.715f, lb = 0.072f;
            hue.set(new float[]{
                    lr + cos * (1 - lr) + sin * (-lr), lg + cos * (-lg) + sin * (-lg), lb + cos * (-lb) + sin * (1 - lb), 0, 0,
                    lr + cos * (-lr) + sin * (0.143f), lg + cos * (1 - lg) + sin * (0.140f), lb + cos * (-lb) + sin * (-0.283f), 0, 0,
                    lr + cos * (-lr) + sin * (-(1 - lr)), lg + cos * (-lg) + sin * (lg), lb + cos * (1 - lb) + sin * (lb), 0, 0,
                    0, 0, 0, 1, 0});
            m.postConcat(hue);
        }
        return m;
    }
}
