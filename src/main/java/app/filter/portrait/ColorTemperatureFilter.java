/*
 * Renders a temperature and tint adjustment. Each applyFilter call resets the shared ColorMatrix
 * builder, writes the temperature parameter into value slot 4 and the tint into slot 5, and then
 * draws the source through the builder's color filter onto a cleared dst. Because the builder is
 * rebuilt on every render, no earlier setting carries over.
 */
package app.filter.portrait;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.drawing.ColorMatrix;
import app.res.LocaleManager;
import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.bitmap.BitmapUtils;

class ColorTemperatureFilter extends ImageFilter {
	private final ColorMatrix matrixBuilder;
	private final Paint paint;

	public ColorTemperatureFilter(Context context, String name, String text) {
		super(context, name, text);

		// Filter options
		// Param 0: Color Temperature
		IntParam temperature = new IntParam("Temperature", LocaleManager.getString2(context, 436), 3000, 6500, 17000, 6500);
		temperature.setFormatter(new IntParam.ValueFormatter() {
			@Override
			public String format(int value) {
				// For example, 6500 shows as "6500K".
				return value + "K";
			}
		});
		addParam(temperature);

		// Param 1: Color Tint, Green & Magenta
		IntParam tintGreen = new IntParam("TintGreen", LocaleManager.getString2(context, 440), -100, 100, 0);
		tintGreen.setFormatter(new IntParam.GridParamListener());
		addParam(tintGreen);

		// Cache
		paint = createPaint();
		matrixBuilder = new ColorMatrix();
	}

	@Override
	public Rect applyFilter(Bitmap src, Bitmap dst, boolean previewOnly) {
		// Get option values
		IntParam tempParam = (IntParam) getParam(0);
		// The builder is shared between calls, so it is cleared before new values are written.
		matrixBuilder.reset();

		// Apply temperature
		int tempValue = tempParam.getValue();
		// The raw Kelvin value, for example 6500, is passed through unchanged.
		matrixBuilder.setValue(4, tempValue);

		// Apply green/magenta tint
		IntParam tintParam = (IntParam) getParam(1);
		int tintValue = tintParam.getValue();
		matrixBuilder.setValue(5, tintValue);

		Canvas canvas = new Canvas(dst);

		// Clear previous image
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// Apply color matrix
		paint.setColorFilter(matrixBuilder.getColorFilter());
		BitmapUtils.drawBitmap(canvas, src, 0, 0, paint, false);
		paint.setColorFilter(null);
		BitmapUtils.releaseCanvas(canvas);

		return null;
	}

	@Override
	public void reset() {
		// This clears only the builder. The parameter values are kept, and applyFilter rebuilds
		// the matrix anyway.
		matrixBuilder.reset();
	}

	@Override
	public int getFlags() {
		return 1;
	}
}
