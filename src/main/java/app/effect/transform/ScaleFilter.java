/*
 * Stretches the source horizontally by a factor of 1 + amount. When the stretch would make it
 * wider than the source, the width stays and the height is squashed by the same ratio instead. The
 * result is drawn centered in a cleared dst, and the drawn rectangle is returned.
 */
package app.effect.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.bitmap.BitmapUtils;
import app.res.LocaleManager;

class ScaleFilter extends ImageFilter {

    private final Paint paint;

    public ScaleFilter(Context context, String name, String title) {
        super(context, name, title);

        // −500..500 on a scale of 1000 gives factors from 0.5 to 1.5.
        final IntParam amount = new IntParam("Amount", LocaleManager.getString2(context, 152), -500, 500, 0);
        amount.setScale(1000);
        addParam(amount);

        this.paint = createPaint();
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
        // Read params
        final float sc = ((IntParam) getParam(0)).getValue() / 1000.0f;

        // Get dimensions
        final int srcW = src.getWidth();
        final int srcH = src.getHeight();
        final int dstW = dst.getWidth();
        final int dstH = dst.getHeight();

        final float iter = sc;

        // Stretched width; when wider than the source, keep the width and shrink the height instead
        final int tw0 = (int) (iter * srcW) + srcW;
        final int th0 = srcH;

        final int padX;
        final int padY;
        final int tw1;
        final int th1;

        final float sw;
        final float sh;

        if (tw0 > srcW) {
            sw = 1.0f;
            sh = srcW / (float) tw0;

            tw1 = srcW;
            // Truncated, but kept at 1 px or more.
            th1 = Math.max((int) (sh * th0), 1);

            padX = (dstW - tw1) / 2;
            padY = (dstH - th1) / 2;
        } else {
            sw = tw0 / (float) srcW;
            sh = 1;

            tw1 = tw0;
            th1 = th0;

            padX = (dstW - tw1) / 2;
            padY = (dstH - th1) / 2;
        }

        // Draw source
        final Canvas canvas = new Canvas(dst);
        canvas.drawColor(0x0, PorterDuff.Mode.CLEAR);
        canvas.translate(padX, padY);

        // save/restore confine the stretch to the bitmap draw, leaving only the translate on the
        // canvas.
        canvas.save();
        canvas.scale(sw, sh, 0, 0);
        BitmapUtils.drawBitmap(canvas, src, 0, 0, paint, false);
        canvas.restore();
        BitmapUtils.releaseCanvas(canvas);

        // The rect uses the unscaled padded size, matching what was drawn.
        return new Rect(padX, padY, padX + tw1, padY + th1);
    }

    @Override
    public int getFlags() {
        return 2049;
    }
}
