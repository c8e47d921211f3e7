/*
 * Applies a colored vignette through the native filter, centered on the source. One amount slider
 * drives the radius, falloff and strength arguments together, and the method returns null.
 */
package app.effect.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ColorParam;
import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.filter.jni.LNativeFilter;
import app.res.LocaleManager;

class VignetteFilter extends ImageFilter {
    public VignetteFilter(Context context, String id, String name) {
        super(context, id, name);

        addParam(new IntParam("Amount", LocaleManager.getString2(context, 152), 0, 100, 50));
        addParam(new ColorParam("Color", LocaleManager.getString2(context, 135), 0xFF000000, 3));
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
        int value = ((IntParam) getParam(0)).getValue();
        int color = ((ColorParam) getParam(1)).getValue();

        // Amount 50 gives value2 10, so radius 50, falloff 90 and strength 50*50/100 + 30 = 55;
        // the full range 0..100 gives radius 40..60 and falloff 100..80.
        int value2 = value * 20 / 100;

        int radius = 40 + value2;
        int falloff = 100 - value2;

        int centerX = src.getWidth() / 2;
        int centerY = src.getHeight() / 2;

        LNativeFilter.applyVignette(src, dst, centerX, centerY, falloff, radius, (value * 50 / 100) + 30, color);

        return null;
    }

    @Override
    public int getFlags() {
        return 2049;
    }
}
