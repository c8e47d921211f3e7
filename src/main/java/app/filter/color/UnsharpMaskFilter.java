/*
 * Reads radius (1 to 120), amount (0 to 500) and threshold (0 to 255) from three sliders and
 * passes them to the native unsharp-mask routine. Only the amount is rescaled first.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;
import app.res.LocaleManager;
import lib.image.filter.jni.LNativeFilter;

class UnsharpMaskFilter extends ImageFilter {

    public UnsharpMaskFilter(Context context, String key, String title) {
        super(context, key, title);

        IntParam radiusParam = new IntParam("Radius", LocaleManager.getString2(context, 155), 1, 120, 5);
        radiusParam.setFormatter(new IntParam.IntFormatter());
        addParam(radiusParam);

        IntParam amountParam = new IntParam("Amount", LocaleManager.getString2(context, 152), 0, 500, 50);
        amountParam.setGridListener(new IntParam.GridParamListener());
        addParam(amountParam);

        IntParam thresholdParam = new IntParam("Threshold", LocaleManager.getString2(context, 153), 0, 255, 0);
        thresholdParam.setGridListener(new IntParam.GridParamListener());
        addParam(thresholdParam);
    }

    @Override
    public int getFlags() {
        return 2055;
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
        int radius = ((IntParam)getParam(0)).getValue();
        // Multiplying before dividing keeps precision, and the largest product, 500 * 1024 =
        // 512000, fits easily in an int. Integer division truncates: 50 gives 512, but 33 gives
        // 337 rather than 337.92.
        int amount = ((IntParam)getParam(1)).getValue() * 1024 / 100;   // * 1024 / 100 = * 10.24
        int threshold = ((IntParam)getParam(2)).getValue();
        // Radius and threshold go through as the raw slider values.
        LNativeFilter.applyUnsharpMask(src, dst, radius, amount, threshold);
        return null;
    }
}
