/*
 * Frames the source image with a border and adds a caption strip below it. The text param is
 * rendered through a Template filled from the "textMap" extra and split into lines. Each line is
 * centered under the picture and cut with an ellipsis if it is wider than the picture. The frame
 * height reserves room for every line, and the whole frame is scaled to fit dst and centered. The
 * params are read by index 0–5 in the order they are added. In preview, sample text, size and
 * thickness replace the user's values.
 */
package app.effect.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;

import app.drawing.FontFace;
import app.filter.ColorParam;
import app.filter.FontParam;
import app.filter.ImageFilter;
import app.filter.IntParam;
import app.filter.TextParam;
import app.filesaver.Template;
import lib.image.bitmap.BitmapUtils;
import app.res.LocaleManager;

import java.util.Map;

class TextOverlay extends ImageFilter {

    /**
     * Reused for each line's measurement, so it holds only the most recent line's bounds.
     */
    private final Rect textBounds = new Rect();
    private final Paint paint;
    private final TextPaint textPaint;

    public TextOverlay(Context context, String name, String title) {
        super(context, name, title);

        addParam(new TextParam("Description", LocaleManager.getString2(context, 460), "", false, true));

        // The pixel size is minSize × value / 500, so the default of 30 on a 1000-px shorter side
        // gives 60 px text.
        addParam(new IntParam("TextSize", LocaleManager.getString2(context, 604), 10, 100, 30));
        addParam(new FontParam("Font", LocaleManager.getString2(context, 85), FontFace.getDefaultFont()));

        addParam(new ColorParam("TextColor", LocaleManager.getString2(context, 135), 0xFF000000, 3));
        addParam(new ColorParam("BackgroundColor", LocaleManager.getString2(context, 136), 0xFFFFFFFF, 3));
        // 0..2000 on a scale of 10000 means a border of 0% to 20% of the source's shorter side.
        final IntParam thickness = new IntParam("Thickness", LocaleManager.getString2(context, 151), 0, 2000, 500);
        thickness.setScale(10000);
        addParam(thickness);

        this.paint = createPaint();

        final TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(false);
        textPaint.setFilterBitmap(true);
        this.textPaint = textPaint;
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
        // Read params
        String textString = ((TextParam) getParam(0)).getText();
        int textSize = ((IntParam) getParam(1)).getValue();
        final FontFace textFont = ((FontParam) getParam(2)).getFont();
        final int textColor = ((ColorParam) getParam(3)).getColor();
        final int bgColor = ((ColorParam) getParam(4)).getColor();
        int thickness = ((IntParam) getParam(5)).getValue();

        // Get dimensions
        final int srcW = src.getWidth();
        final int srcH = src.getHeight();
        final int dstW = dst.getWidth();
        final int dstH = dst.getHeight();

        // Preview uses sample text
        if (preview) {
            textSize = 100;
            textString = "TEXT";
            thickness = 2000;
        }

        // Create text template
        final Template templateText = new Template(textString);
        // Raw Map cast: whatever the "textMap" extra holds is handed to the template unchecked.
        templateText.setValues((Map) getExtra("textMap"));

        // String.split drops trailing empty pieces. Empty text still yields one empty line, but
        // text made only of newlines yields no lines, and no text height is reserved.
        final String[] lines = templateText.render().split("\n");

        // Measure text
        final int minSize = Math.min(srcW, srcH);
        final int ps = thickness * minSize / 10000;

        textPaint.setTextSize(minSize * textSize / 500.0f);
        // Falls back to the default typeface when there is no font or it has no name.
        textPaint.setTypeface(textFont != null && textFont.hasName() ? textFont.getTypeface() : null);
        textPaint.setColor(textColor);
        final Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();

        // Fit src frame for dst scaled image
        final int textHeight = (srcH + ps * 3) + (-fontMetrics.top + fontMetrics.bottom) * lines.length;
        final float srcFrameWidth = srcW + ps * 2;
        final float srcFrameHeight = textHeight;

        final float scale = Math.min(dstW / srcFrameWidth, dstH / srcFrameHeight);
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

        // Draw text
        paint.setColor(0xFFFFFFFF);
        canvas.scale(scale, scale, 0, 0);

        // The text starts one border below the picture, which spans ps..ps+srcH.
        float y = srcH + ps + ps;
        for (int i = 0; i < lines.length; i++) {
            String lineText = lines[i];

            textPaint.getTextBounds(lineText, 0, lineText.length(), textBounds);
            // Lines wider than the picture are cut to fit its width and measured again, so
            // centering uses the shortened bounds.
            if (textBounds.width() > srcW) {
                lineText = TextUtils.ellipsize(lineText, textPaint, srcW, TextUtils.TruncateAt.END).toString();
                textPaint.getTextBounds(lineText, 0, lineText.length(), textBounds);
            }

            // Subtracting textBounds.left cancels the glyphs' offset from the origin, so the ink
            // itself is centered over the picture.
            final float xLeft = ps - textBounds.left + (srcW - textBounds.width()) / 2.0f;
            // Baseline at y − top, where top is negative, so the line's top lands on y.
            canvas.drawText(lineText, xLeft, y - fontMetrics.top,
                    textPaint);

            y += (-fontMetrics.top + fontMetrics.bottom);
        }
        // Clears the font from the shared paint so it does not carry into the next call.
        textPaint.setTypeface(null);

        // Draw source
        BitmapUtils.drawBitmap(canvas, src, ps, ps, paint, false);

        BitmapUtils.releaseCanvas(canvas);
        return new Rect(pw, ph, pw + dstFrameW, ph + dstFrameH);
    }

    @Override
    public int getFlags() {
        return 2049;
    }
}
