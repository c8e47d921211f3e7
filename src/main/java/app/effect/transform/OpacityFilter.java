/*
 * Lowers the alpha of every pixel through a color matrix. A native call then measures the four
 * transparent margins of the result. The destination is cleared and only the source region inside
 * those margins is drawn back, and that region is returned.
 */
package app.effect.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.filter.IntParam;
import app.filter.basic.BaseColorMatrixFilter;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.jni.LNativeFilter;
import app.res.LocaleManager;

class OpacityFilter extends BaseColorMatrixFilter {

    private final Paint paint;

    public OpacityFilter(Context context, String name, String title) {
        super(context, name, title);

        // 0..255 with default 0, which leaves alpha unchanged.
        addParam(new IntParam("Opacity", LocaleManager.getString2(context, 97), 0, 255, 0));

        this.paint = createPaint();
    }

    @Override
    public Rect applyFilter(Bitmap source, Bitmap destination, boolean preview) {
        // Setup color matrix
        final float mLevel = -((IntParam) getParam(0)).getValue();

        applyColorMatrix(source, destination, new float[]{
                1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f, mLevel
        });

        // Get effective bounds
        final int[] sidePadding = new int[4];
        // The four entries are read as left, top, right and bottom insets.
        LNativeFilter.getPadding(destination, sidePadding);
        final int srcLeft = sidePadding[0];
        final int srcTop = sidePadding[1];

        // The insets come from the destination but are subtracted from the source's size.
        final int srcRight = source.getWidth() - sidePadding[2];
        final int srcBottom = source.getHeight() - sidePadding[3];
        final Rect srcBounds = new Rect(srcLeft, srcTop, srcRight, srcBottom);

        // Draw source
        final Canvas canvas = new Canvas(destination);
        // Clearing here discards the matrix result; afterwards only srcBounds of the source is
        // drawn back.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // Empty bounds mean nothing is drawn, and a 1×1 rect at the center is returned so the
        // result is never empty.
        if (srcBounds.width() < 1 || srcBounds.height() < 1) {
            final int dw = destination.getWidth() / 2;
            final int dh = destination.getHeight() / 2;
            srcBounds.set(dw, dh, dw + 1, dh + 1);
        } else {
            BitmapUtils.drawBitmap(canvas, source, srcBounds, srcBounds, paint, false);
        }

        BitmapUtils.releaseCanvas(canvas);
        return srcBounds;
    }

    @Override
    public int getFlags() {
        return 2049;
    }
}
