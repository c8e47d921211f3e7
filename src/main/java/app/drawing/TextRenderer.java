/*
 * Draws a text string by rendering it into a fixed 256-pixel square offscreen bitmap and then
 * stretching that bitmap into a destination cell, with a second alpha-only bitmap used for drop
 * shadows. A single shared instance owns the bitmaps and one Paint. Both drawing methods create
 * the bitmaps on first use, change the paint for one draw and restore it afterwards, and are
 * synchronized with freeBitmaps, so a release cannot happen mid-draw. After release the next draw
 * creates the bitmaps again.
 */
package app.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import app.log.LogHelper;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;

public class TextRenderer {

    private static TextRenderer instance;

    /**
     * Set before the bitmaps are attempted, so a failed creation is not retried until freeBitmaps
     * clears it; meanwhile the draws return early.
     */
    private boolean isInitialized;

    /**
     * The text size equals the bitmap size, so glyphs are measured at 256 px and then scaled to
     * fit.
     */
    private Paint textPaint;
    /**
     * Captured once here; the text size is never changed afterwards, so these metrics stay valid.
     */
    private Paint.FontMetrics fontMetrics;
    private Bitmap textBitmap;
    private Canvas textCanvas;
    private Bitmap alphaBitmap;
    private Canvas alphaCanvas;
    private Rect textBounds;
    private RectF destRect;
    /**
     * Source rectangle covering the whole offscreen bitmap.
     */
    private Rect bitmapRect;

    protected TextRenderer() {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(false);
        textPaint.setFilterBitmap(true);
        textPaint.setTextSize(BITMAP_SIZE);
        textPaint.setColor(0xFFFFFFFF);
        fontMetrics = textPaint.getFontMetrics();
        textBounds = new Rect();
        bitmapRect = new Rect(0, 0, BITMAP_SIZE, BITMAP_SIZE);
        destRect = new RectF();
    }

    private final static int BITMAP_SIZE = 256;

    private void createBitmaps() {
        LogHelper.info(this, "createBitmap");
        // A failed allocation is only printed; the bitmap fields left null make every later draw
        // skip until a release.
        try {
            textBitmap = BitmapUtils.createBitmap(BITMAP_SIZE, BITMAP_SIZE, Bitmap.Config.ARGB_8888);
            textCanvas = new Canvas(textBitmap);
            alphaBitmap = BitmapUtils.createBitmap(BITMAP_SIZE, BITMAP_SIZE, Bitmap.Config.ALPHA_8);
            alphaCanvas = new Canvas(alphaBitmap);
        }
        catch (LException e) {
            e.printStackTrace();
        }
    }

    private synchronized void freeBitmaps() {
        LogHelper.info(this, "freeBitmap");
        if (textCanvas != null) {
            BitmapUtils.releaseCanvas(textCanvas);
            textCanvas = null;
        }
        textBitmap = BitmapUtils.recycle(textBitmap);
        if (alphaCanvas != null) {
            BitmapUtils.releaseCanvas(alphaCanvas);
            alphaCanvas = null;
        }
        alphaBitmap = BitmapUtils.recycle(alphaBitmap);

        isInitialized = false;
    }

    public static synchronized TextRenderer getInstance() {
        if (instance == null) {
            instance = new TextRenderer();
        }
        return instance;
    }

    public void release() {
        freeBitmaps();
    }

    public synchronized void drawTextBitmap(
            Canvas canvas,
            String text, int offset, int length,
            float x, float y, float cellWidth, float cellHeight,
            int alpha, ColorFilter colorFilter, BlendMode blendMode, boolean drawFilter, boolean bitmapFilter) {

        if (!isInitialized) {
            isInitialized = true;
            createBitmaps();
        }

        if ((textBitmap == null) || (textCanvas == null)) {
            return;
        }

        textPaint.getTextBounds(text, offset, length, textBounds);
        float bounds = 0f;
        bounds += -fontMetrics.ascent + fontMetrics.bottom;
        float scaleRate = Math.min((float)BITMAP_SIZE / textBounds.width(), (float)BITMAP_SIZE / bounds);
        // Centres the scaled ink horizontally. It is divided by scaleRate again when drawing
        // because the canvas is scaled, and textBounds.left is subtracted so the ink, not the text
        // origin, starts there.
        float drawX = ((float)BITMAP_SIZE - textBounds.width() * scaleRate) / 2f;
        float drawY = -fontMetrics.ascent;

        destRect.set(x, y, x + cellWidth, y + cellHeight);

        // Clearing first keeps the glyphs of the previous call from showing through.
        textCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        textCanvas.save();
        textCanvas.scale(scaleRate, scaleRate);
        // The colour filter applies only while the glyphs are rasterised, not when the bitmap is
        // composited.
        textPaint.setColorFilter(colorFilter);
        textCanvas.drawText(text, offset, length, drawX / scaleRate - textBounds.left, drawY, textPaint);
        textPaint.setColorFilter(null);
        textCanvas.restore();

        // Alpha, blend mode and filtering are set just for compositing and are reset afterwards,
        // because the same paint serves the next call.
        textPaint.setAlpha(alpha);
        blendMode.applyTo(textPaint);
        textPaint.setFilterBitmap(bitmapFilter);
        BitmapUtils.drawBitmap(canvas, textBitmap, bitmapRect, destRect, textPaint, drawFilter);
        textPaint.setFilterBitmap(true);
        BlendMode.clearMode(textPaint);
        textPaint.setAlpha(255);
    }

    public synchronized void drawTextShadow(
            Canvas canvas,
            String text, int offset, int length,
            float x, float y, float cellWidth, float cellHeight,
            BlendMode blendMode, boolean bitmapFilter, float dx, float dy, float radius, int color) {

        if (!isInitialized) {
            isInitialized = true;
            createBitmaps();
        }

        if ((textBitmap == null) || (textCanvas == null) ||
                (alphaBitmap == null) || (alphaCanvas == null)) {
            return;
        }

        textPaint.getTextBounds(text, offset, length, textBounds);
        float bounds = 0f;
        bounds += -fontMetrics.ascent + fontMetrics.bottom;
        float scaleRate = Math.min((float)BITMAP_SIZE / textBounds.width(), (float)BITMAP_SIZE / bounds);
        float drawX = ((float)BITMAP_SIZE - textBounds.width() * scaleRate) / 2f;
        float drawY = -fontMetrics.ascent;

        destRect.set(x, y, x + cellWidth, y + cellHeight);

        // Shadow glyphs go to the alpha-only bitmap, so only their coverage is kept.
        alphaCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        alphaCanvas.save();
        alphaCanvas.scale(scaleRate, scaleRate);
        alphaCanvas.drawText(text, offset, length, drawX / scaleRate - textBounds.left, drawY, textPaint);
        alphaCanvas.restore();

        // The bitmap is drawn with the shadow layer set and the paint alpha at 0; alpha and shadow
        // are reset afterwards so later draws are unaffected.
        textPaint.setShadowLayer(radius, dx, dy, color);
        textPaint.setAlpha(0);
        blendMode.applyTo(textPaint);
        BitmapUtils.drawBitmap(canvas, alphaBitmap, bitmapRect, destRect, textPaint, bitmapFilter);
        BlendMode.clearMode(textPaint);
        textPaint.setAlpha(255);
        textPaint.clearShadowLayer();
    }

}
