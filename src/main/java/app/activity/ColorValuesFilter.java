/*
 * Applies exposure, brightness, contrast, saturation, temperature, green tint and hue as a single
 * color-matrix color filter, overriding applyFilter and getKey of ListBitmapOperation under the
 * key "Color.Values".
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import base.settings.SettingsStore;
import app.drawing.ColorMatrix;
import lib.image.bitmap.BitmapUtils;

public class ColorValuesFilter extends ListBitmapOperation {
    private final ColorMatrix colorMatrix;
    private final Paint paint;

    public ColorValuesFilter(Context context, String filterName, String categoryName) {
        super(context, filterName, categoryName);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        // SRC mode replaces destination pixels instead of blending with them.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        this.paint = paint;

        colorMatrix = new ColorMatrix();
    }

    @Override
    protected void applyFilter(Bitmap output, Bitmap input, SettingsStore.FilterValues fv) {
        // The matrix is reset on every call, so a null fv draws with the reset matrix, and missing
        // keys fall back to defaults such as 100 saturation and 6500 temperature.
        colorMatrix.reset();
        if (fv != null) {
            colorMatrix.setValue(0, fv.getInt("exposure", 0));
            colorMatrix.setValue(1, fv.getInt("brightness", 0));
            colorMatrix.setValue(2, fv.getInt("contrast", 0));
            colorMatrix.setValue(3, fv.getInt("saturation", 100));
            colorMatrix.setValue(4, fv.getInt("temperature", 6500));
            colorMatrix.setValue(5, fv.getInt("tintGreen", 0));
            colorMatrix.setValue(6, fv.getInt("hue", 0));
        }

        // The canvas wraps input, and output is drawn into it through the matrix filter.
        Canvas canvas = new Canvas(input);
        paint.setColorFilter(colorMatrix.getColorFilter());
        BitmapUtils.drawBitmap(canvas, output, 0.0f, 0.0f, paint, false);

        BitmapUtils.releaseCanvas(canvas);
    }

    @Override
    protected String getKey() {
        return "Color.Values";
    }
}
