/*
 * Produces a square whose side is the source's shorter side, centered in dst. The square's
 * background is either a blurred copy of the source with the strips outside the square erased, or,
 * with blur 0, the unblurred source cropped to the same square. A shrunk copy of the whole source,
 * fitted inside an inner margin, is drawn on top. In preview, blur is forced off and the margin to
 * its maximum.
 */
package app.effect.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.jni.LNativeFilter;
import app.res.LocaleManager;

class BlurMarginFilter extends ImageFilter {

    private final Paint paint;
    /**
     * Set on the shared paint only while the outside strips are erased, and removed right after.
     */
    private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    public BlurMarginFilter(Context context, String name, String title) {
        super(context, name, title);

        addParam(new IntParam("Blur", LocaleManager.getString2(context, 498), 0, 100, 50));
        addParam(new IntParam("Margin", LocaleManager.getString2(context, 112), 0, 100, 50));

        this.paint = createPaint();
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
        // Read params
        int cover = ((IntParam) getParam(0)).getValue();
        int marg = ((IntParam) getParam(1)).getValue();
        if (preview) {
            cover = 0;
            marg = 100;
        }

        // Get dimensions
        final int srcW = src.getWidth();
        final int srcH = src.getHeight();
        final int dstW = dst.getWidth();
        final int dstH = dst.getHeight();

        final int size = Math.min(srcW, srcH);
        // The radius is cover × size × 5 / 10000, capped at 150. Example: cover 50 with size 1000
        // gives 250, capped to 150; cover 0 gives 0 and takes the no-blur path.
        final int blur = Math.min(cover * size * 5 / 10000, 150);

        final int dstPadW = (dstW - size) / 2;
        final int dstPadH = (dstH - size) / 2;

        // The margin on each side is up to a quarter of the square. Example: size 1000, marg 50
        // gives wp 125 and an inner square d0 of 750.
        final int wp = marg * size / 400;
        final int d0 = size - wp * 2;

        // One factor for both axes fits the whole source into the d0 square with its aspect ratio
        // kept.
        final float sView = Math.min(d0 / (float) srcW, d0 / (float) srcH);
        final float sw = sView;

        // Centers the scaled image in the inner square. Example: a 1500×1000 src and dst give
        // dstPadW 250 and sw 0.5, so a 750×500 image at (375, 250).
        final float tw = dstPadW + wp + (d0 - srcW * sw) / 2.0f;
        final float th = dstPadH + wp + (d0 - srcH * sw) / 2.0f;

        // Create blur
        final Canvas canvas;
        if (blur > 0) {
            LNativeFilter.applyBlur(src, dst, blur);

            canvas = new Canvas(dst);
            paint.setXfermode(xfermode);
            // Erases only one axis: the side strips when dst is wider than the square, otherwise
            // the top and bottom strips.
            if (dstPadW > 0) {
                canvas.drawRect(0, 0, dstPadW, dstH, paint);
                canvas.drawRect(dstPadW + size, 0, dstW, dstH, paint);
            } else {
                canvas.drawRect(0, 0, dstW, dstPadH, paint);
                canvas.drawRect(0, dstPadH + size, dstW, dstH, paint);
            }
            paint.setXfermode(null);
        } else {
            canvas = new Canvas(dst);
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);

            // The same rect is used as both source and destination region, so the source pixels
            // stay at the same position.
            final Rect fullBounds = new Rect(dstPadW, dstPadH, dstPadW + size,
                    dstPadH + size);
            BitmapUtils.drawBitmap(canvas, src, fullBounds, fullBounds, paint, false);
        }

        // The foreground is drawn over either background using the offset and scale computed
        // above.
        canvas.translate(tw, th);
        canvas.scale(sw, sw, 0, 0);
        BitmapUtils.drawBitmap(canvas, src, 0, 0, paint, false);
        BitmapUtils.releaseCanvas(canvas);

        return new Rect(dstPadW, dstPadH, dstPadW + size, dstPadH + size);
    }

    @Override
    public int getFlags() {
        return 2049;
    }
}
