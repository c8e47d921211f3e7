/*
 * Draws the source image inside a solid-colored border on the destination, scaled to fit and
 * centered. It then covers the top-right and bottom-left corners of the picture with filled right
 * triangles in the border color, each with a faint line along its diagonal. The constructor
 * registers the amount and color params in that order, and applyFilter reads them back by index 0
 * and 1. The three paints are built once and reused on every call. The method returns the
 * destination rectangle the frame covers.
 */
package app.effect.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import app.filter.ColorParam;
import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.bitmap.BitmapUtils;
import app.res.LocaleManager;

class BubbleFrame extends ImageFilter {

    private final Paint bitmapPaint;
    private final Paint fillPaint;
    private final Paint strokePaint;

    public BubbleFrame(Context context, String name, String title) {
        super(context, name, title);

        // The range is 500..2500 on a scale of 10000, so the triangle leg is 5% to 25% of the
        // frame's shorter side. Example: 500 on a 480-px-high frame gives 24 px.
        final IntParam amount = new IntParam("Amount", LocaleManager.getString2(context, 152), 500, 2500, 500);
        amount.setScale(10000);
        addParam(amount);

        addParam(new ColorParam("Color", LocaleManager.getString2(context, 135), 0xFFFFFFFF, 3));

        this.bitmapPaint = createPaint();

        final Paint fill = new Paint();
        fill.setAntiAlias(true);
        fill.setDither(false);
        fill.setFilterBitmap(true);
        fill.setStyle(Paint.Style.FILL);
        // SRC writes the fill color straight into the pixels, alpha included, instead of blending
        // it over the picture, so the triangles show exactly the chosen color.
        fill.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        this.fillPaint = fill;

        final Paint stroke = new Paint();
        stroke.setAntiAlias(true);
        stroke.setDither(false);
        stroke.setFilterBitmap(true);
        stroke.setColor(0x40000000);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeJoin(Paint.Join.ROUND);
        stroke.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is drawn after canvas.scale, so this width is in source pixels and appears as
        // 4 × scale on the destination.
        stroke.setStrokeWidth(4.0f);
        this.strokePaint = stroke;
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
        // Read params
        final int amount = ((IntParam) getParam(0)).getValue();
        final int bgColor = ((ColorParam) getParam(1)).getColor();

        // Get dimensions
        final int srcW = src.getWidth();
        final int srcH = src.getHeight();
        final int dstW = dst.getWidth();
        final int dstH = dst.getHeight();

        // Fit src frame for dst scaled image
        final int ps = Math.max(8, Math.min(srcW, srcH) / 10);
        final float srcFrameWidth = srcW + ps * 2;
        final float srcFrameHeight = srcH + ps * 2;

        // Uniform scale that fits the padded frame inside dst. For a 680×680 dst: min(0.5, 0.708)
        // = 0.5, giving a 680×480 frame with pw = 0 and ph = 100.
        final float scale = Math.min(dstW / srcFrameWidth, dstH / srcFrameHeight);
        final int dstFrameW = Math.max((int) (srcFrameWidth * scale), 1);
        final int dstFrameH = Math.max((int) (srcFrameHeight * scale), 1);
        final int pw = (dstW - dstFrameW) / 2;
        final int ph = (dstH - dstFrameH) / 2;

        // Measured in destination pixels; later divided by scale to get back to source units.
        final int bubbleSize = amount * Math.min(dstFrameW, dstFrameH) / 10000;

        final Canvas canvas = new Canvas(dst);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // Later drawing uses frame-local coordinates, and the cleared area outside the frame stays
        // transparent.
        canvas.translate(pw, ph);

        // Draw background
        canvas.clipRect(0, 0, dstFrameW, dstFrameH);
        fillPaint.setColor(bgColor);
        canvas.drawPaint(fillPaint);

        // Draw source
        canvas.scale(scale, scale, 0, 0);
        BitmapUtils.drawBitmap(canvas, src, ps, ps, bitmapPaint, false);

        // Corner triangles at the top-right and bottom-left, each with a shaded diagonal
        final float frameH = dstFrameH / scale;
        final float size = bubbleSize / scale;
        final float right = dstFrameW / scale - ps;
        final float edge = ps / 4.0f;
        final float left = right - size - edge;
        final float near = ps - edge;
        final float outer = right + edge;
        final float far = ps + size + edge;

        // Right angle at (outer, near). With the numbers above: size 48, edge 20, right 1280, left
        // 1212, near 60, outer 1300, far 148. The drawn line is the hypotenuse.
        Path bubble;
        bubble = new Path();
        bubble.moveTo(left, near);
        bubble.lineTo(outer, near);
        bubble.lineTo(outer, far);
        bubble.close();
        // fillPaint still carries bgColor from the background fill, so the triangle matches the
        // border.
        canvas.drawPath(bubble, fillPaint);
        canvas.drawLine(left, near, outer, far, strokePaint);

        final float bottom = frameH - ps;
        final float top = bottom - size - edge;
        final float lower = bottom + edge;
        // Reused for the mirrored bottom-left triangle, whose right angle is at (near, lower).
        bubble.reset();
        bubble.moveTo(near, top);
        bubble.lineTo(near, lower);
        bubble.lineTo(far, lower);
        bubble.close();
        canvas.drawPath(bubble, fillPaint);
        canvas.drawLine(near, top, far, lower, strokePaint);

        BitmapUtils.releaseCanvas(canvas);
        // Destination coordinates of the frame, independent of the canvas transform.
        return new Rect(pw, ph, pw + dstFrameW, ph + dstFrameH);
    }

    @Override
    public int getFlags() {
        return 2049;
    }
}
