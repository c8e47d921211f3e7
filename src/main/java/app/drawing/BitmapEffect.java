/*
 * Produces a processed copy of a bitmap: an optional color-matrix pass drawn through a shared
 * Paint, then an optional ImageFilter that subclasses pick from FilterData. Subclasses supply the
 * filter list, the labels and the lookup. render chains the two passes, feeding the color-adjusted
 * temporary bitmap (or the source) into the filter and recycling the temporary afterwards.
 */
package app.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import java.util.ArrayList;

import app.filter.ImageFilter;
import lib.exception.LException;
import lib.exception.LNativeException;

/**
 * Filter list for drawing
 *
 */

public abstract class BitmapEffect {
    /**
     * Shared by every call on this instance; applyColorFilter sets its color filter just before
     * drawing and clears it right after.
     */
    private Paint paint;

    public BitmapEffect() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
    }

    /**
     * Draws the source at the origin through the matrix's color filter into a new bitmap of the
     * same size and config, cleared to transparent first; the caller owns the result and recycles
     * it.
     */
    private Bitmap applyColorFilter(Bitmap srcBitmap, ColorMatrix matrix) throws LException {
        Bitmap destBitmap;
        Canvas canvas;

        destBitmap = lib.image.bitmap.BitmapUtils.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), srcBitmap.getConfig());
        canvas = new Canvas(destBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        paint.setColorFilter(matrix.getColorFilter());
        lib.image.bitmap.BitmapUtils.drawBitmap(canvas, srcBitmap, 0, 0, paint, false);
        paint.setColorFilter(null);
        lib.image.bitmap.BitmapUtils.releaseCanvas(canvas);
        return destBitmap;
    }

    public abstract ArrayList<ImageFilter> getEffects();

    public abstract String getEffectLabel(ImageFilter effect);

    public abstract String getEffectName(int index);

    public abstract int indexOfEffect(ImageFilter effect);

    public abstract String[] getEffectNames();

    public abstract ImageFilter findEffect(FilterData filterData);

    public abstract void setEffect(ImageFilter effect, FilterData filterData);

    /**
     * Apply the color adjustment and the filter selected by filterData.
     * LException is thrown without being declared.
     *
     * @return A new bitmap, or null when there is nothing to apply
     */
    public Bitmap render(Bitmap srcBitmap, ColorMatrix colorFilter, FilterData filterData) {
        try {
            Bitmap destBitmap = null;
            ImageFilter imageFilter = findEffect(filterData);
            if (imageFilter == null) {
                // Nothing to draw when the color adjustment has no effect
                if (colorFilter.isIdentity()) {
                    return null;
                }

                destBitmap = applyColorFilter(srcBitmap, colorFilter);
            }
            else {
                Bitmap filterBitmap = null;
                // The color pass runs first so the filter sees adjusted pixels; with an identity
                // matrix no temporary is made and the filter reads srcBitmap directly.
                if (!colorFilter.isIdentity()) {
                    filterBitmap = applyColorFilter(srcBitmap, colorFilter);
                }
                try {
                    destBitmap = lib.image.bitmap.BitmapUtils.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), srcBitmap.getConfig());
                    imageFilter.setSize(srcBitmap.getWidth(), srcBitmap.getHeight());
                    imageFilter.reset();
                    Bitmap sourceBitmap = filterBitmap != null ? filterBitmap : srcBitmap;
                    imageFilter.applyFilter(sourceBitmap, destBitmap, false);
                } catch (UnsatisfiedLinkError e) {
                    lib.image.bitmap.BitmapUtils.recycle(destBitmap);
                    throw new LNativeException(e);
                } catch (LException e) {
                    lib.image.bitmap.BitmapUtils.recycle(destBitmap);
                    throw e;
                } catch (Exception e) {
                    lib.image.bitmap.BitmapUtils.recycle(destBitmap);
                    throw new LException(e);
                }

                finally {
                    if (filterBitmap != null) {
                        lib.image.bitmap.BitmapUtils.recycle(filterBitmap);
                    }
                }
            }
            return destBitmap;
        } catch (Throwable t) {
            // Rethrows the original throwable unwrapped, so a checked LException reaches callers
            // even though render declares none.
            throw sneakyThrow(t);
        }
    }

    /**
     * The cast to T is unchecked at runtime, so the compiler treats the throw as unchecked; the
     * RuntimeException return type only lets callers write "throw sneakyThrow(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
