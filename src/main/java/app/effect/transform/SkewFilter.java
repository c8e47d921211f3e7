/*
 * Skews the source about its center by two angles taken from the params. It then shrinks each axis
 * whose skewed bounds grew past the source size, so the whole image stays inside the canvas. The
 * combined matrix is set on a cleared destination canvas and the source is drawn through it. The
 * method returns null rather than a bounds rect.
 */
package app.effect.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.bitmap.BitmapUtils;
import app.res.LocaleManager;

class SkewFilter extends ImageFilter {

    private final Paint paint;
    private final RectF skewRect;
    private final Matrix skewMatrix;

    public SkewFilter(Context context, String name, String title) {
        super(context, name, title);

        // ±450 tenths is ±45°, where the tangent, and so the shear factor, reaches ±1.
        final IntParam amountX = new IntParam("AmountX", LocaleManager.getString2(context, 121), -450, 450, 0);
        amountX.setScale(900);
        addParam(amountX);

        final IntParam amountY = new IntParam("AmountY", LocaleManager.getString2(context, 122), -450, 450, 0);
        amountY.setScale(900);
        addParam(amountY);

        this.paint = createPaint();
        this.skewRect = new RectF();
        this.skewMatrix = new Matrix();
    }

    @Override
    public Rect applyFilter(Bitmap source, Bitmap destination, boolean preview) {
        // Read params
        final int amountX = ((IntParam) getParam(0)).getValue();
        final int amountY = ((IntParam) getParam(1)).getValue();

        // Skew factors (amounts are in tenths of a degree)
        final float degX = (float) Math.tan(-1 * amountX * 3.1415926535897932384626433833 * 2.0 / 3600.0);
        final float degY = (float) Math.tan(1 * amountY * 3.1415926535897932384626433833 * 2.0 / 3600.0);

        // Get dimensions
        final int w0 = source.getWidth();
        final int h0 = source.getHeight();
        final int w1 = w0;
        final int h1 = h0;

        // Pre-calculate a zoom-out so that the whole image will fit inside the canvas
        skewMatrix.reset();
        skewMatrix.postSkew(degX, degY, w1 / 2.0f, h1 / 2.0f);
        skewRect.left = 0;
        skewRect.top = 0;
        skewRect.right = w0;
        skewRect.bottom = h0;
        skewMatrix.mapRect(skewRect);
        final int rw = (int) skewRect.width();
        final int rh = (int) skewRect.height();
        // Example: a 1000×1000 source with a −1 X shear maps to a 2000-wide rect, giving ks = 0.5
        // while kt stays 1.
        final float ks = (rw > w1) ? w1 / (float) rw : 1.0f;
        final float kt = (rh > h1) ? h1 / (float) rh : 1.0f;
        // Post-concatenated, so the scale applies after the skew, around the same center.
        skewMatrix.postScale(ks, kt, w1 / 2.0f, h1 / 2.0f);

        // Draw result
        final Canvas canvas = new Canvas(destination);
        canvas.drawColor(0x0, PorterDuff.Mode.CLEAR);
        canvas.setMatrix(skewMatrix);

        // Bitmap filtering is requested only when the matrix skews, that is when it does not keep
        // rectangles as rectangles.
        final boolean filter = !skewMatrix.rectStaysRect();
        BitmapUtils.drawBitmap(canvas, source, 0, 0, paint, filter);
        BitmapUtils.releaseCanvas(canvas);

        return null;
    }

    @Override
    public int getFlags() {
        return 2049;
    }
}
