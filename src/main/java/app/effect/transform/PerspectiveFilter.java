/*
 * Warps the image into a trapezoid by pulling corners inward and drawing through a perspective
 * matrix. Two fractional amounts move the left/right and top/bottom edges, and a stretch option
 * weights the horizontal part of each move against the vertical part. applyFilter builds the four
 * target corners in a scratch array, passes them to MatrixUtil to set the matrix, and draws the
 * source once through it.
 */
package app.effect.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.filter.FloatOption;
import app.filter.ImageFilter;
import app.filter.IntParam;
import app.filter.portrait.MatrixUtil;
import lib.image.bitmap.BitmapUtils;
import app.res.LocaleManager;

class PerspectiveFilter extends ImageFilter {

    private final Matrix matrix;
    private final Paint paint;
    /**
     * Holds the target corners as x,y pairs in the order top-left, top-right, bottom-right,
     * bottom-left. Only the first eight slots are used.
     */
    private final float[] corners;

    public PerspectiveFilter(Context context, String id, String name) {
        super(context, id, name);

        FloatOption.ValueFormatter formatter = new FloatOption.ValueFormatter() {
            @Override
            public String format(float value, int size) {
                int intValue = Math.round(value * size);
                return intValue + "px";
            }
        };

        FloatOption pm;
        pm = new FloatOption("AmountX", LocaleManager.getString2(context, 121), -0.25f, 0.25f, 0f);
        pm.setValueFormatter(formatter);
        addParam(pm);
        pm = new FloatOption("AmountY", LocaleManager.getString2(context, 122), -0.25f, 0.25f, 0f);
        pm.setValueFormatter(formatter);
        addParam(pm);
        addParam(new IntParam("Stretch", LocaleManager.getString2(context, 128), -100, 100, 0));
        matrix = new Matrix();
        paint = createPaint();
        corners = new float[9];
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean resMode) {
        float hAmount = ((FloatOption) getParam(0)).getValue();
        float vAmount = ((FloatOption) getParam(1)).getValue();
        int forceStretch = ((IntParam) getParam(2)).getValue();
        Canvas canvas = new Canvas(dst);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        float w = src.getWidth();
        float h = src.getHeight();
        float sx = 1;
        float sy = 1;
        // Negative stretch scales down the vertical offsets and positive stretch scales down the
        // horizontal ones. A stretch of -50 gives sy 0.5, +40 gives sx 0.6, and 0 keeps both at 1.
        // At -100 or +100 one component becomes zero.
        if (forceStretch < 0) {
            sy = 1 + forceStretch / 100f;
        } else if (forceStretch > 0) {
            sx = 1 - forceStretch / 100f;
        }

        corners[0] = 0;
        corners[1] = 0;
        corners[2] = w;
        corners[3] = 0;
        corners[4] = w;
        corners[5] = h;
        corners[6] = 0;
        corners[7] = h;

        // Moving an edge inward shifts its two corners horizontally by ox and toward the vertical
        // centre by oy. For a 1000x800 image with hAmount -0.1 and no stretch, ox is 100 and oy is
        // 80, giving top-left (100,80) and bottom-left (100,720).
        if (hAmount < 0) { // Left edge moves inward
            float ox = -(w) * hAmount * sx;
            float oy = -(h) * hAmount * sy;

            corners[0] += ox;
            corners[1] += oy;
            corners[6] += ox;
            corners[7] -= oy;

        } else if (hAmount > 0) { // Right edge moves inward
            float ox = (w) * hAmount * sx;
            float oy = h * hAmount * sy;
            corners[2] -= ox;
            corners[3] += oy;
            corners[4] -= ox;
            corners[5] -= oy;
        }

        if (vAmount < 0) { // Top edge moves inward
            // Both vertical branches measure the top edge after the horizontal step, so the two
            // adjustments compound rather than each using the full width.
            float width = (corners[2] - corners[0]);
            float ox = -width * vAmount * sx;
            float oy = -(h) * vAmount * sy;
            corners[0] += ox;
            corners[1] += oy;
            corners[2] -= ox;
            corners[3] += oy;

        } else if (vAmount > 0) { // Bottom edge moves inward
            float width = (corners[2] - corners[0]);
            float ox = width * vAmount * sx;
            float oy = h * vAmount * sy;
            corners[4] -= ox;
            corners[5] -= oy;
            corners[6] += ox;
            corners[7] -= oy;
        }

        matrix.reset();
        // The bottom-left pair is passed before the bottom-right pair, unlike their order in the
        // array.
        MatrixUtil.setPerspectiveMatrix(matrix, 0, 0, w, h,
                corners[0], corners[1], corners[2], corners[3], corners[6], corners[7], corners[4], corners[5]);
        // Setting the matrix instead of concatenating it makes the warp start from the bitmap's
        // own coordinates.
        canvas.setMatrix(matrix);
        // The last argument is true only when the matrix no longer maps rectangles to axis-aligned
        // rectangles. The method returns null.
        BitmapUtils.drawBitmap(canvas, src, 0, 0, paint, !matrix.rectStaysRect());
        BitmapUtils.releaseCanvas(canvas);
        return null;
    }

    /**
     * The first size argument drives the X amount's pixel display and the second drives the Y
     * amount's.
     */
    @Override
    protected void onSizeChanged(int oldParams, int newParams) {
        ((FloatOption) getParam(0)).setPixelSize(oldParams);
        ((FloatOption) getParam(1)).setPixelSize(newParams);
    }

    @Override
    public int getFlags() {
        return 2305;
    }
}
