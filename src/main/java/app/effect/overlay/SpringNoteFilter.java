/*
 * Places the source on a colored mat, with a column of spring-binding images down its left edge.
 * The frame drawable is loaded once in the constructor; if loading fails, the sizes fall back to 1
 * and the springs are skipped. applyFilter widens the content by half a spring width and fits it
 * centered into dst. It fills the mat and clips to the inner area. It then draws the photo shifted
 * right, and stacks whole springs vertically centered over the photo's left edge, returning the
 * painted rectangle.
 */
package app.effect.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.guru.rummy.R;

import app.filter.ColorParam;
import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.bitmap.BitmapUtils;
import app.res.LocaleManager;

class SpringNoteFilter extends ImageFilter {

    private final Drawable frame;
    private final int frameWidth;
    private final int frameHeight;

    private final Paint paint;

    public SpringNoteFilter(Context context, String id, String name) {
        super(context, id, name);

        IntParam amountParam = new IntParam("Amount", LocaleManager.getString2(context, 152), 500, 1000, 500);
        amountParam.setScale(10000);
        addParam(amountParam);

        addParam(new ColorParam("Color", LocaleManager.getString2(context, 135), 0xFFFFFFFF, 3));

        this.paint = createPaint();

        frame = LocaleManager.loadDrawable(context, R.drawable.filter_frame_spring);
        if (frame != null) {
            frame.setFilterBitmap(true);

            frameWidth = frame.getIntrinsicWidth();
            frameHeight = frame.getIntrinsicHeight();
        } else {
            // A fallback of 1 keeps the division by frameWidth in the height calculation from
            // being zero.
            frameWidth = 1;
            frameHeight = 1;
        }
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
        int amount = ((IntParam) getParam(0)).getValue();
        int color = ((ColorParam) getParam(1)).getValue();

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        int dstWidth = dst.getWidth();
        int dstHeight = dst.getHeight();

        // The margin is 1/20 of the shorter side and at least 8; 800x600 gives 30.
        int margin = Math.max(8, Math.min(srcWidth, srcHeight) / 20);
        // The spring width is the lesser of a fifth of the source width and the drawable's own
        // width, scaled by amount/1000 (half to full size). For 800 px and an intrinsic width of
        // 100 at amount 500, that is 50; the height keeps the drawable's aspect ratio.
        int frameViewWidth = Math.max(Math.min((srcWidth / 5), frameWidth) * amount / 1000, 1);
        int frameViewHeight = Math.max(frameViewWidth * frameHeight / frameWidth, 1);

        int contentWidth = srcWidth + (2 * margin);
        int contentHeight = srcHeight + (2 * margin);

        // The extra half-spring width gives room for the springs to straddle the photo's left
        // edge.
        float ratio = Math.min((float) dstWidth / (float) (contentWidth + frameViewWidth / 2), (float) dstHeight / (float) contentHeight);

        int imageWidth = Math.max((int) ((contentWidth + frameViewWidth / 2) * ratio), 1);
        int imageHeight = Math.max((int) (contentHeight * ratio), 1);
        int imageX = (dstWidth - imageWidth) / 2;
        int imageY = (dstHeight - imageHeight) / 2;

        Canvas canvas = new Canvas(dst);
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        canvas.translate(imageX, imageY);
        canvas.clipRect(0, 0, imageWidth, imageHeight);

        paint.setColor(color);
        canvas.drawPaint(paint);

        // Opaque white so the mat color's alpha doesn't fade the bitmap drawn with this paint.
        paint.setColor(0xFFFFFFFF);
        // The clip is in dst units because it precedes the scale; it excludes the margin band so
        // the photo and springs stay inside the mat.
        canvas.clipRect(margin * ratio, margin * ratio, imageWidth - margin * ratio, imageHeight - margin * ratio);
        canvas.scale(ratio, ratio, 0, 0);
        BitmapUtils.drawBitmap(canvas, src, margin + frameViewWidth / 2, margin, paint, false);

        if (frame != null) {
            // Counts whole springs fitting the inner height in source units; about
            // 660/ratio-scaled height minus 60, divided by 20, gives 30.
            int repeat = (int) (Math.max(imageHeight / ratio - 2 * margin, 1) / frameViewHeight);

            // Center the column of spring images vertically
            int y = (int) ((Math.max(imageHeight / ratio - 2 * margin, 1) - (repeat * frameViewHeight)) / 2f) + margin;
            for (int i = 0; i < repeat; i++) {
                // Springs span x from margin to margin plus the spring width, so their right half
                // overlaps the photo, which starts half a spring width further in.
                frame.setBounds(margin, y, margin + frameViewWidth, y + frameViewHeight);
                frame.draw(canvas);

                y += frameViewHeight;
            }
        }

        BitmapUtils.releaseCanvas(canvas);

        return new Rect(imageX, imageY, imageX + imageWidth, imageY + imageHeight);
    }

    @Override
    public int getFlags() {
        return 2049;
    }
}
