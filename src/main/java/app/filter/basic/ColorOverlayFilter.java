/*
 * Draws the layer for an optional "color" extra. In final output applyFilter only clears dst to
 * transparent, and drawBackground later puts the color behind the existing pixels. In other
 * renders, applyFilter fills dst with the color, or, when no color is set, draws the source at
 * alpha 96. applyFilter always returns null.
 */
package app.filter.basic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.filter.ImageFilter;
import lib.image.bitmap.BitmapUtils;

public class ColorOverlayFilter extends ImageFilter {
    private final Paint paint;

    public ColorOverlayFilter(Context context, String name, String text) {
        super(context, name, text);
        paint = createPaint();
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean previewOnly) {
        // In final output nothing is painted here, so the color comes only from drawBackground.
        boolean hasAlpha = isFinalOutput();

        Canvas canvas = new Canvas(dst);

        if (hasAlpha) {
			// Fill transparent across bitmap
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		} else {
			Integer color = (Integer) getExtra("color");
			if (color != null) {
				// Draw background color
				canvas.drawColor(color, PorterDuff.Mode.SRC);
			} else {
				// Draw dark overlay
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				// Alpha 96 of 255 draws the source at about 38% opacity over transparency. The
				// paint alpha stays at 96 afterwards.
				paint.setAlpha(96);
				BitmapUtils.drawBitmap(canvas, src, 0, 0, paint, false);
			}
		}

        BitmapUtils.releaseCanvas(canvas);

		return null;
	}
	
	@Override
	public void drawBackground(Bitmap dst) {
		Integer color = (Integer) getExtra("color");
		if (color != null) {
			int colorVal = color.intValue();
			// This is an arithmetic shift of the ARGB int, so it is non-zero exactly when the
			// alpha byte is non-zero. For example, 0x80FF0000 shifts to -128. Fully transparent
			// colors are skipped.
			if ((colorVal >> 24) != 0) {
				Canvas canvas = new Canvas(dst);
				// DST_OVER paints the color only beneath the existing pixels, so the content stays
				// on top.
				canvas.drawColor(colorVal, PorterDuff.Mode.DST_OVER);
				BitmapUtils.releaseCanvas(canvas);
			}
		}
	}

	@Override
    public int getFlags() {
        return 6;
    }

    @Override
    public int getOrder() {
        return 100;
    }

	@Override
	public boolean isPreviewable() {
		return true;
	}
}
