/*
 * Passes the Amount slider (1 to 100, default 30) to the native diffuse routine. Preview ignores
 * the slider.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;
import app.res.LocaleManager;
import lib.image.filter.jni.LNativeFilter;

class DiffuseFilter extends ImageFilter {

    public DiffuseFilter(Context context, String name, String title) {
        super(context, name, title);
        addParam(new IntParam("Amount", LocaleManager.getString2(context, 152), 1, 100, 30));
    }

    @Override
    public int getFlags() {
        return 2055;
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
        int amount = ((IntParam)getParam(0)).getValue();
        // Preview always uses 50, so the preview does not change when the slider moves.
        LNativeFilter.applyDiffuse(src, dst, preview ? 50 : amount);
        return null;
    }
}
