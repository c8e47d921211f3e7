/*
 * Runs the native color Sobel routine with a fixed 16 and a factor taken from the Amount slider.
 * The slider runs from 100 to 600, so the factor runs from 1.0 to 6.0.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;
import app.res.LocaleManager;
import lib.image.filter.jni.LNativeFilter;

class SobelColorFilter extends ImageFilter {

    public SobelColorFilter(Context context, String name, String title) {
        super(context, name, title);
        IntParam aParam = new IntParam("Amount", LocaleManager.getString2(context, 152), 100, 600, 300);
        aParam.setScale(100);
        addParam(aParam);
    }

    @Override
    public int getFlags() {
        return 2055;
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
        int amount = ((IntParam)getParam(0)).getValue();
        // The division by 100f is in floats, so 300 gives 3.0f and 250 gives 2.5f. Preview always
        // uses 1.0.
        LNativeFilter.applySobelColor(src, dst, 16, (preview ? 100 : amount) / 100f);
        return null;
    }
}
