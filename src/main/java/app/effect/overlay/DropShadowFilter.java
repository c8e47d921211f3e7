/*
 * Draws the source inset on a solid background, with a tinted, blurred copy of it offset behind as
 * a shadow. The constructor registers six parameters in a fixed order, and applyFilter reads them
 * back by index, so reordering the addParam calls changes what each value means. applyFilter fits
 * the padded content into dst and centers it. It then draws the shadow silhouette, blurs dst in
 * place, fills the background behind it, and draws the untinted source on top. It returns the
 * painted rectangle inside dst.
 */
package app.effect.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.filter.ColorParam;
import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.jni.LNativeFilter;
import app.res.LocaleManager;

class DropShadowFilter extends ImageFilter {
    /**
     * One Paint reused by every call; applyFilter sets its color filter for the shadow pass and
     * clears it before drawing the real image.
     */
    private final Paint paint;

    public DropShadowFilter(Context context, String id, String name) {
        super(context, id, name);

        addParam(new IntParam("Margin", LocaleManager.getString2(context, 112), 10, 100, 30));
        addParam(new IntParam("Distance", LocaleManager.getString2(context, 132), 0, 100, 80));
        IntParam angleParam = new IntParam("Angle", LocaleManager.getString2(context, 129), 0, 360, 45);
        angleParam.addListener(new IntParam.ParamChangeListener());
        addParam(angleParam);
        addParam(new IntParam("Blur", LocaleManager.getString2(context, 587), 0, 100, 50));
        addParam(new ColorParam("BackgroundColor", LocaleManager.getString2(context, 136), 0xFFFFFFFF, 3));
        addParam(new ColorParam("ShadowColor", LocaleManager.getString2(context, 135), 0xFF000000, 3));

        this.paint = createPaint();
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
        // Indices 0 to 5 follow the addParam order in the constructor.
        int margin = ((IntParam) getParam(0)).getValue();
        int distancePer = ((IntParam) getParam(1)).getValue();
        int angleDeg = ((IntParam) getParam(2)).getValue();
        int blurPer = ((IntParam) getParam(3)).getValue();
        int bgColor = ((ColorParam) getParam(4)).getValue();
        int shadowColor = ((ColorParam) getParam(5)).getValue();

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        int dstWidth = dst.getWidth();
        int dstHeight = dst.getHeight();

        // Border width scales with the shorter side: margin 30 on an 800x600 source gives
        // 30*600/400 = 45 px, and it is never below 1 on tiny images.
        int margin2 = Math.max(1, margin * Math.min(srcWidth, srcHeight) / 400);

        int contentWidth = srcWidth + 2 * margin2;
        int contentHeight = srcHeight + 2 * margin2;

        // The smaller ratio makes the padded content fit both dimensions; for example, content of
        // 890x690 into 445x445 gives min(0.5, 0.645) = 0.5.
        float ratio = Math.min(dstWidth / (float) contentWidth, dstHeight / (float) contentHeight);

        int imageWidth = Math.max((int) (contentWidth * ratio), 1);
        int imageHeight = Math.max((int) (contentHeight * ratio), 1);
        int imageX = (dstWidth - imageWidth) / 2;
        int imageY = (dstHeight - imageHeight) / 2;

        // 90 - angle means 0 points the shadow straight down (cos 0, sin 1, with y growing
        // downward). Dividing by the larger of |cos| and |sin| makes the dominant axis offset
        // equal margin2*distancePer/150; for 45 degrees, 45*80/150 = 24, distance is about 33.9,
        // and x and y each shift by 24.
        float angle = (float) ((90 - angleDeg) * Math.PI / 180);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float distance = margin2 * distancePer / 150f / Math.max(Math.abs(cos), Math.abs(sin));
        // The blur radius is in dst pixels, hence the multiply by ratio, and it is capped at 150;
        // 50*33.9*0.5/200 gives 4.
        int blurSize = Math.min((int) (blurPer * distance * ratio / 200f), 150);

        Canvas canvas = new Canvas(dst);
        // Clearing first keeps earlier dst content out of the blur that follows.
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        canvas.translate(imageX, imageY);
        canvas.clipRect(0, 0, imageWidth, imageHeight);

        canvas.scale(ratio, ratio, 0, 0);

        // Alpha is normalized to 0..1 because the matrix multiplies the source alpha by it, while
        // RGB are 0..255 constant offsets.
        float a = (shadowColor >> 24 & 0xFF) / 255f;
        float r = (shadowColor >> 16 & 0xFF);
        float g = (shadowColor >> 8 & 0xFF);
        float b = (shadowColor >> 0 & 0xFF);

        // Paints every pixel in the shadow color while keeping the source alpha
        float[] matrix = new float[]{
                0, 0, 0, 0, r,
                0, 0, 0, 0, g,
                0, 0, 0, 0, b,
                0, 0, 0, a, 0
        };

        paint.setColorFilter(new ColorMatrixColorFilter(matrix));

        BitmapUtils.drawBitmap(canvas, src, margin2 + distance * cos, margin2 + distance * sin, paint, false);

        paint.setColorFilter(null);

        // The blur runs on all of dst while it holds only the shadow, so the foreground drawn
        // later stays sharp.
        LNativeFilter.applyBlur(dst, dst, blurSize);

        // DST_OVER puts the background behind the blurred shadow, filling only what is still
        // transparent.
        canvas.drawColor(bgColor, PorterDuff.Mode.DST_OVER);
        BitmapUtils.drawBitmap(canvas, src, margin2, margin2, paint, false);

        BitmapUtils.releaseCanvas(canvas);

        return new Rect(imageX, imageY, imageX + imageWidth, imageY + imageHeight);
    }

    @Override
    public int getFlags() {
        return 2049;
    }
}
