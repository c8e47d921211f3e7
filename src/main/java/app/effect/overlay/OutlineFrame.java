/*
 * Places the source image, centered and scaled to fit the destination, inside a uniform border in
 * a chosen color. The border width is a fraction of the source's shorter side. The params are
 * registered and read back by index: 0 is thickness, 1 is color. A single paint first fills the
 * background and then draws the image.
 */
package app.effect.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.filter.ColorParam;
import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.bitmap.BitmapUtils;
import app.res.LocaleManager;

class OutlineFrame extends ImageFilter {

    private final Paint paint;

    public OutlineFrame(Context context, String name, String title) {
        super(context, name, title);

        // 0..5000 on a scale of 10000 means 0% to 50% of the shorter side; the default of 1000 is
        // 10%. At 0 the picture fills the whole frame.
        final IntParam thickness = new IntParam("Thickness", LocaleManager.getString2(context, 151), 0, 5000, 1000);
        thickness.setScale(10000);
        addParam(thickness);

        addParam(new ColorParam("Color", LocaleManager.getString2(context, 135), 0xFFFFFFFF, 3));

        this.paint = createPaint();
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
        // Read params
        final int thickness = ((IntParam) getParam(0)).getValue();
        final int bgColor = ((ColorParam) getParam(1)).getColor();

        // Get dimensions
        final int srcW = src.getWidth();
        final int srcH = src.getHeight();
        final int dstW = dst.getWidth();
        final int dstH = dst.getHeight();

        // Fit src frame for dst scaled image
        final int ps = Math.min(srcW, srcH) * thickness / 10000;
        final float srcFrameWidth = srcW + ps * 2;
        final float srcFrameHeight = srcH + ps * 2;

        final float scale = Math.min(dstW / srcFrameWidth, dstH / srcFrameHeight);
        // Rounded to the nearest pixel and kept at 1 or more so the frame is never empty.
        final int dstFrameW = Math.max(Math.round(srcFrameWidth * scale), 1);
        final int dstFrameH = Math.max(Math.round(srcFrameHeight * scale), 1);
        final int pw = (dstW - dstFrameW) / 2;
        final int ph = (dstH - dstFrameH) / 2;

        final Canvas canvas = new Canvas(dst);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.translate(pw, ph);

        // Draw background
        canvas.clipRect(0, 0, dstFrameW, dstFrameH);

        paint.setColor(bgColor);
        canvas.drawPaint(paint);

        // Draw source
        paint.setColor(0xFFFFFFFF);
        canvas.scale(scale, scale, 0, 0);
        // The canvas is scaled, so ps and the image are placed in source pixels.
        BitmapUtils.drawBitmap(canvas, src, ps, ps, paint, false);

        BitmapUtils.releaseCanvas(canvas);
        return new Rect(pw, ph, pw + dstFrameW, ph + dstFrameH);
    }

    @Override
    public int getFlags() {
        return 2049;
    }
}
