/*
 * Hands the source, destination, both params and the final-output flag to a native routine that
 * does all the pixel work. It also supplies a localized hint and reports the filter as
 * transparent.
 */
package app.effect.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.filter.jni.LNativeFilter;
import app.res.LocaleManager;

class UnderwaterFilter extends ImageFilter {

    public UnderwaterFilter(Context context, String name, String title) {
        super(context, name, title);

        // Both ranges start at 1, so neither value passed to the native call is ever 0.
        addParam(new IntParam("Amount", LocaleManager.getString2(context, 152), 1, 100, 50));
        addParam(new IntParam("Turbulence", LocaleManager.getString2(context, 467), 1, 100, 50));
    }

    @Override
    public Rect applyFilter(Bitmap source, Bitmap destination, boolean preview) {
        // Read params
        final int mAlpha = ((IntParam) getParam(0)).getValue();
        final int mTurbul = ((IntParam) getParam(1)).getValue();

        // All pixel work is done natively. isFinalOutput() is passed through unchanged.
        LNativeFilter.applyUnderwater(source, destination, mAlpha, mTurbul, isFinalOutput());

        return null;
    }

    @Override
    public String getHint() {
        // Looked up for the filter's own context on each call.
        return LocaleManager.getString2(getContext(), 551);
    }

    @Override
    public boolean isTransparent() {
        // Always true, whatever the param values.
        return true;
    }

    @Override
    public int getFlags() {
        return 2049;
    }
}
