/*
 * Renders a source bitmap into a destination through a 20-float 4x5 color matrix. Subclasses call
 * applyColorMatrix, and every call reuses the one Paint created in the constructor.
 */
package app.filter.basic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import app.filter.ImageFilter;
import lib.image.bitmap.BitmapUtils;

public abstract class BaseColorMatrixFilter extends ImageFilter {
	private final Paint paint;

	public BaseColorMatrixFilter(Context context, String name, String text) {
		super(context, name, text);
		paint = createPaint();
	}

	protected void applyColorMatrix(Bitmap src, Bitmap dst, float[] matrix) {
		Canvas canvas = new Canvas(dst);

		// Clear previous image
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// Apply color matrix
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		BitmapUtils.drawBitmap(canvas, src, 0, 0, paint, false);
		// The color filter is removed again so the shared paint carries no matrix into later
		// draws.
		paint.setColorFilter(null);
		BitmapUtils.releaseCanvas(canvas);
	}
}
