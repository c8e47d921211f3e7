/*
 * Wraps a native Y flip as a filter with no options. applyFilter passes both bitmaps directly to
 * the native routine and returns null instead of a bounds rectangle.
 */
package app.effect.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import lib.image.filter.jni.LNativeFilter;
import app.filter.ImageFilter;

class FlipYFilter extends ImageFilter {

    public FlipYFilter(Context context, String id, String name) {
        super(context, id, name);
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean resMode) {
        LNativeFilter.applyFlipY(src, dst);
        return null;
    }

    @Override
    public int getFlags() {
        return 2049;
    }
}
