package core.editor;

import android.graphics.ColorMatrix;

/**
 * Colour page adjustments as one colour matrix, built by app.drawing.ColorMatrix as the batch
 * Colour task's is. Channels: 0 exposure (-127..127), 1 brightness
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
        final app.drawing.ColorMatrix m = new app.drawing.ColorMatrix();
        for (int i = 0; i < values.length; i++) {
            m.setValue(i, values[i]);
        }
        return new ColorMatrix(m.getArray());
    }
}
