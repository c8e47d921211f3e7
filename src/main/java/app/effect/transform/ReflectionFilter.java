/*
 * Shrinks the image to fit above a faded, upside-down copy of itself, centred in the destination.
 * The amount option sets the reflection height as a fraction of the destination height.
 * applyFilter scales the pair to fit, draws the original and then the flipped copy on one
 * transformed canvas, masks the start of the copy with a gradient, and returns the area it used.
 */
package app.effect.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;

import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.bitmap.BitmapUtils;
import app.res.LocaleManager;

class ReflectionFilter extends ImageFilter {

	private final Paint paint;
	/**
	 * Its DST_IN mode keeps existing pixels only as far as the mask's alpha allows, so a gradient
	 * drawn with it fades what is already on the canvas.
	 */
	private final Paint maskPaint;

	public ReflectionFilter(Context context, String id, String name) {
		super(context, id, name);
		IntParam amountParam = new IntParam("Amount", LocaleManager.getString2(context, 152), 500, 5000, 2500);
		amountParam.setDisplayScale(10000);
		addParam(amountParam);
		paint = createPaint();
		maskPaint = new Paint();
		maskPaint.setAntiAlias(false);
		maskPaint.setDither(false);
		maskPaint.setFilterBitmap(true);
		maskPaint.setColor(Color.WHITE);
		maskPaint.setStyle(Paint.Style.FILL);
		maskPaint.setShader(null);
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}

	@Override
	public Rect applyFilter(Bitmap src, Bitmap dst, boolean resMode) {
		int amount = ((IntParam) getParam(0)).getValue();

		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();

		int dstWidth = dst.getWidth();
		int dstHeight = dst.getHeight();

		// The reflection height in destination pixels: amount 2500 on a 1000-high destination
		// gives 250.
		int off = amount * dstHeight / 10000;

		// One scale fits the original, a one-pixel gap and the reflection. An 800x600 source in an
		// 800x1000 destination gives min(1, 1000/851) = 1, so the content is 800x851 placed at
		// (0,74).
		float baseScale = Math.min(dstWidth / (float) srcWidth, dstHeight / (float) (srcHeight + 1 + off));
		int outWidth = Math.max((int) (srcWidth * baseScale), 1);
		int outHeight = Math.max((int) ((float) (srcHeight + 1 + off) * baseScale), 1);
		int outX = (dstWidth - outWidth) / 2;
		int outY = (dstHeight - outHeight) / 2;
		Canvas canvas = new Canvas(dst);
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		canvas.translate(outX, outY);
		canvas.save();
		canvas.scale(baseScale, baseScale, 0, 0);

		BitmapUtils.drawBitmap(canvas, src, 0, 0, paint, false);
		// Restoring drops the scale but keeps the centring translation for the flipped copy.
		canvas.restore();
		canvas.scale(baseScale, -baseScale, 0, 0);
		// Combined with the flip, this offset places the copy below the original with a gap of one
		// output pixel. At scale 1, y is 1201, and source rows 600..0 land at 601..1201.
		float y = srcHeight * 2 + 1 / baseScale;
		canvas.translate(0, -y);
		BitmapUtils.drawBitmap(canvas, src, 0, 0, paint, false);
		// In the same flipped space, the gradient runs from half-opaque white at the seam to
		// transparent off rows away. The mask rectangle therefore covers the first off rows of the
		// copy: at scale 1, rows 601..851.
		maskPaint.setShader(new LinearGradient(0, srcHeight, 0, srcHeight - off, 0x80ffffff, 0x0, Shader.TileMode.CLAMP));
		canvas.drawRect(0, srcHeight - off, srcWidth, srcHeight, maskPaint);
		maskPaint.setShader(null);
		BitmapUtils.releaseCanvas(canvas);
		return new Rect(outX, outY, outX + outWidth, outY + outHeight);
	}

	@Override
	public int getFlags() {
		return 2049;
	}
}
