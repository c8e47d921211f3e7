/*
 * Frames the source with a border band shaded as a metal pipe, leaving the area outside the fitted
 * rectangle transparent. A single amount parameter sets the band width. applyFilter fits the
 * padded content into dst and draws four gradient strips in dst units before scaling. It then
 * draws the source at its margin offset and returns the painted rectangle.
 */
package app.effect.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;

import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.bitmap.BitmapUtils;
import app.res.LocaleManager;

class SteelPipeFilter extends ImageFilter {

    private final Paint paint;

    public SteelPipeFilter(Context context, String id, String name) {
        super(context, id, name);

        IntParam amountParam = new IntParam("Amount", LocaleManager.getString2(context, 152), 50, 1000, 200);
        amountParam.setScale(10000);
        addParam(amountParam);

        this.paint = createPaint();
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
        int amount = ((IntParam) getParam(0)).getValue();

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        int dstWidth = dst.getWidth();
        int dstHeight = dst.getHeight();

        // Amount 50..1000 maps to 0.5%..10% of the shorter side; 200 on 800x600 gives
        // 600*200/10000 = 12.
        int margin = Math.min(srcWidth, srcHeight) * amount / 10000;

        int contentWidth = srcWidth + (2 * margin);
        int contentHeight = srcHeight + (2 * margin);

        float ratio = Math.min((float) dstWidth / (float) contentWidth, (float) dstHeight / (float) contentHeight);

        int imageWidth = (int) (contentWidth * ratio);
        int imageHeight = (int) (contentHeight * ratio);
        int imageX = (dstWidth - imageWidth) / 2;
        int imageY = (dstHeight - imageHeight) / 2;

        Canvas canvas = new Canvas(dst);
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        canvas.translate(imageX, imageY);
        canvas.clipRect(0, 0, imageWidth, imageHeight);

        // The border is drawn before canvas.scale, so its width is converted to dst units here.
        float scaledMargin = margin * ratio;
        // Each gradient runs only half the band. MIRROR reflects it, so the band goes dark at the
        // edge, light at its middle and dark again at its inner side.
        float margin2 = scaledMargin / 2;

        // Mirrored gradients on each side give the border a rounded pipe look
        paint.setShader(new LinearGradient(0, 0, 0, margin2, 0x80000000, 0x80FFFFFF, Shader.TileMode.MIRROR));
        // Where strips meet at the corners they overlap, and the semi-transparent shading
        // composites twice there.
        canvas.drawRect(0, 0, imageWidth, scaledMargin, paint);
        paint.setShader(new LinearGradient(0, imageHeight, 0, imageHeight - margin2, 0x80000000, 0x80FFFFFF, Shader.TileMode.MIRROR));
        canvas.drawRect(0, imageHeight - scaledMargin, imageWidth, imageHeight, paint);
        paint.setShader(new LinearGradient(0, 0, margin2, 0, 0x80000000, 0x80FFFFFF, Shader.TileMode.MIRROR));
        canvas.drawRect(0, 0, scaledMargin, imageHeight, paint);
        paint.setShader(new LinearGradient(imageWidth, 0, imageWidth - margin2, 0, 0x80000000, 0x80FFFFFF, Shader.TileMode.MIRROR));
        canvas.drawRect(imageWidth - scaledMargin, 0, imageWidth, imageHeight, paint);

        // Scaling only now lets the photo be positioned in source units at (margin, margin).
        canvas.scale(ratio, ratio, 0, 0);
        // The shader is cleared so the photo isn't painted with the last gradient.
        paint.setShader(null);
        BitmapUtils.drawBitmap(canvas, src, margin, margin, paint, false);

        BitmapUtils.releaseCanvas(canvas);

        return new Rect(imageX, imageY, imageX + imageWidth, imageY + imageHeight);
    }

    @Override
    public int getFlags() {
        return 2049;
    }
}
