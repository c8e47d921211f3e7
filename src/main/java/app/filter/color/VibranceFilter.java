/*
 * Reads a vibrance slider (-100 to 100, default 0) and a saturation slider (0 to 200, default 100)
 * and hands both to the native vibrance routine.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;
import app.res.LocaleManager;
import lib.image.filter.jni.LNativeFilter;

class VibranceFilter extends ImageFilter {

    public VibranceFilter(Context context, String name, String title) {
        super(context, name, title);

        // vibrance
        IntParam vibrance = new IntParam("Amount", LocaleManager.getString2(context, 481), -100, 100, 0);
        vibrance.setScale(100);
        addParam(vibrance);

        // saturation
        IntParam saturation = new IntParam("Saturation", LocaleManager.getString2(context, 435), 0, 200, 100);
        saturation.setGridListener(new IntParam.GridParamListener());
        addParam(saturation);
    }

    @Override
    public int getFlags() {
        return 2055;
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
        int vibrance = ((IntParam)getParam(0)).getValue();
        int saturation = ((IntParam)getParam(1)).getValue();
        // Both values are passed in their integer slider ranges, with no rescaling here.
        LNativeFilter.applyVibrance(src, dst, vibrance, saturation);
        return null;
    }

}
