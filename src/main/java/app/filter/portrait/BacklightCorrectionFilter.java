/*
 * Builds a mask from the source and blends it back. The source is drawn through one matrix that
 * turns each pixel into inverted luminance. That mask is blurred in place in dst, and then the
 * native backlight blend combines it with src using the two amounts. The bright slider is stored
 * inverted: its value is subtracted from 150 both for display and before use, so isChanged and
 * applyFilter agree on what counts as zero.
 */
package app.filter.portrait;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.res.LocaleManager;
import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.jni.LNativeFilter;

class BacklightCorrectionFilter extends ImageFilter {
	private final Paint paint;

	public BacklightCorrectionFilter(Context context, String name, String text) {
		super(context, name, text);

		// Filter options

		// Param 1: Dark amount
		IntParam darkAmount = new IntParam("DarkAmount", LocaleManager.getString2(context, 463), 0, 150, 100);
		darkAmount.setFormatter(new IntParam.ValueFormatter() {
			@Override
			public String format(int value) {
				// For example, 100 shows as "+100%" and 0 shows as "0%".
				return (value > 0 ? "+" : "") + value + "%";
			}
		});
		addParam(darkAmount);

		// Param 2: Bright amount
		IntParam brightAmount = new IntParam("BrightAmount", LocaleManager.getString2(context, 464), 0, 150, 150);
		brightAmount.setFormatter(new IntParam.ValueFormatter() {
			@Override
			public String format(int value) {
				// For example, 120 shows as "-30%" and 150 shows as "0%", matching the 150-value
				// used in applyFilter.
				return (value < 150 ? "-" : "") + (150 - value) + "%";
			}
		});
		addParam(brightAmount);

		// Cache
		paint = createPaint();
	}

	@Override
	public Rect applyFilter(Bitmap src, Bitmap dst, boolean previewOnly) {
		// Get option values
		IntParam darkParam = (IntParam) getParam(0);
		int darkAmount = darkParam.getValue();
		IntParam brightParam = (IntParam) getParam(1);
		// A slider value of 150 gives 0, and a value of 0 gives 150.
		int brightAmount = 150 - brightParam.getValue();

		// Luminance (grayscale) matrix
		float[] saturation = new float[] { 0.2126f, 0.7152f, 0.0722f, 0, 0, //
				0.2126f, 0.7152f, 0.0722f, 0, 0, //
				0.2126f, 0.7152f, 0.0722f, 0, 0, //
				0, 0, 0, 1, 0 //
		};

		// Inversion matrix
		float[] invert = { -1, 0, 0, 0, 255, //
				0, -1, 0, 0, 255, //
				0, 0, -1, 0, 255, //
				0, 0, 0, 1, 0, //
		};

		// Product of both: inverted grayscale
		float[] desatInverted = new float[20];
		// This multiplies the two matrices as saturation times invert over the 4x4 part, so
		// inversion runs first and grayscale second. Each RGB row becomes -0.2126, -0.7152,
		// -0.0722, and the alpha row stays unchanged.
		for (int i = 0, m = 0; m < 5 * 4; m += 5) {
			for (int n = 0; n < 4; n++) {
				desatInverted[i++] = saturation[0 + m] * invert[0 + n //
				] + saturation[1 + m] * invert[5 + n //
				] + saturation[2 + m] * invert[10 + n //
				] + saturation[3 + m] * invert[15 + n //
				];
			}
			// This is the offset column, and it includes saturation's own offset. The RGB weights
			// sum to 1, so each RGB offset is 255. White therefore maps to 0 and black to 255.
			desatInverted[i++] = saturation[0 + m] * invert[4] //
					+ saturation[1 + m] * invert[9] //
					+ saturation[2 + m] * invert[14] //
					+ saturation[3 + m] * invert[19] //
					+ saturation[4 + m] //
			;
		}

		Canvas canvas = new Canvas(dst);

		// Clear previous image
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// Apply color matrix
		paint.setColorFilter(new ColorMatrixColorFilter(desatInverted));
		BitmapUtils.drawBitmap(canvas, src, 0, 0, paint, false);
		paint.setColorFilter(null);
		BitmapUtils.releaseCanvas(canvas);

		// Blur the inverted grayscale mask
		LNativeFilter.applyBlur(dst, dst, 32);

		// Blend the mask with the source
		LNativeFilter.applyBlendBacklight(src, dst, darkAmount, brightAmount);

		return null;
	}

	@Override
	public int getFlags() {
		return 7;
	}

	@Override
	public boolean isChanged() {
		IntParam darkParam = (IntParam) getParam(0);
		int darkAmount = darkParam.getValue();
		IntParam brightParam = (IntParam) getParam(1);
		int brightAmount = 150 - brightParam.getValue();

		// The result is false only when the dark amount is 0 and the bright slider is at 150.
		return darkAmount != 0 || brightAmount != 0;
	}
}
