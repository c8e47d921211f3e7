package app.effect.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.effect.filter.ImageFilter;
import app.effect.filter.IntParam;
import lib.image.filter.jni.LNativeFilter;
import app.res.LocaleManager;

class UnderwaterFilter extends ImageFilter {

    public UnderwaterFilter(Context context, String name, String title) {
        super(context, name, title);

        // Both ranges start at 1, so the native call never receives zero.
        addParameter(new IntParam("Amount", LocaleManager.getString2(context, 152), 1, 100, 50));
        addParameter(new IntParam("Turbulence", LocaleManager.getString2(context, 467), 1, 100, 50));
    }

    @Override
    public Rect render(Bitmap source, Bitmap destination, boolean preview) {
        // Read params
        final int mAlpha = ((IntParam) getParameter(0)).getValue();
        final int mTurbul = ((IntParam) getParameter(1)).getValue();

        // All pixel work is done natively. getNativeOption() is passed through unchanged.
        LNativeFilter.applyUnderwater(source, destination, mAlpha, mTurbul, getNativeOption());

        return null;
    }

    @Override
    public String getDisplayName() {
        return LocaleManager.getString2(getContext(), 551);
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public int getType() {
        return 2049;
    }
}
