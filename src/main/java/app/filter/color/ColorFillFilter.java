/*
 * Fills the whole output with one user-chosen color, whose default of 0 is fully transparent. In
 * preview it shows only the left half of the source on a cleared background.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.filter.ColorParam;
import app.filter.ImageFilter;
import app.res.LocaleManager;
import lib.image.bitmap.BitmapUtils;

class ColorFillFilter extends ImageFilter {

    public ColorFillFilter(Context context, String name, String title) {
        super(context, name, title);
        addParam(new ColorParam("Color", LocaleManager.getString2(context, 135), 0, 11));
    }

    @Override
    public int getFlags() {
        return 6;
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
        int color = ((ColorParam)getParam(0)).getValue();
        Canvas canvas = new Canvas(dst);

        // preview: only the left half of the source is drawn, the rest stays clear
        if (preview) {
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            // The clip covers half the width, e.g. 150f for a 300 px wide source, so the draw
            // below covers only that half.
            canvas.clipRect(0, 0, src.getWidth() / 2f, src.getHeight());
            BitmapUtils.drawBitmap(canvas, src, 0, 0, null, false);

        } else {
            // SRC mode writes the color and its alpha as they are, so it replaces the old pixels
            // instead of blending with them.
            canvas.drawColor(color, PorterDuff.Mode.SRC);
        }
        BitmapUtils.releaseCanvas(canvas);
        return null;
    }

}
