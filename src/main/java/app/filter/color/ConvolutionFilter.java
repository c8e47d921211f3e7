/*
 * Runs a fixed 3x3 convolution kernel through native code. The Amount slider sets the divisor and
 * the Brightness slider sets an added offset.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;
import app.res.LocaleManager;
import lib.image.filter.jni.LNativeFilter;

class ConvolutionFilter extends ImageFilter {

    public ConvolutionFilter(Context context, String name, String title) {
        super(context, name, title);
        addParam(new IntParam("Amount", LocaleManager.getString2(context, 152), 0, 100, 50));
        addParam(new IntParam("Brightness", LocaleManager.getString2(context, 438), -100, 100, 0));
    }

    @Override
    public int getFlags() {
        return 2055;
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
        int amount = ((IntParam)getParam(0)).getValue();
        int brightness = ((IntParam)getParam(1)).getValue();

        // The weights sum to zero: positive toward the top-left and negative toward the
        // bottom-right.
        int[] kernel = new int[] {
            100, 100, 0,
            100, 0,   -100,
            0,   -100, -100,
        };
        // A higher amount gives a smaller divisor: 0 gives 1000, 50 gives 550 and 100 gives 100.
        int divisor = (int) ((10f + -9f * amount / 100f) * 100);
        // Brightness from -100 to 100 gives an offset from 28 to 228, or 128 at the default of 0.
        int offset = brightness + 128;
        LNativeFilter.applyConvolutionMatrix(src, dst, kernel, divisor, offset);
        return null;
    }

}
