/*
 * Auto-levels on luminance. It reads a luma histogram natively and finds the levels below and
 * above which the chosen fractions of pixels fall. It then stretches luma between those levels to
 * 0..255. Both sliders are thousandths from 0 to 60, so at most 6% is clipped at each end.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;

import app.res.LocaleManager;

import lib.image.filter.jni.LNativeFilter;

class LevelsFilter extends ImageFilter {

	public LevelsFilter(Context context, String name, String title) {
		super(context, name, title);
		
		IntParam minValue = new IntParam("Low", LocaleManager.getString2(context, 465),  0, 60, 20);
		minValue.setDivisor(1000);
		addParam(minValue);

		IntParam maxValue = new IntParam("High", LocaleManager.getString2(context, 466),  0, 60, 20);
		maxValue.setDivisor(1000);
		addParam(maxValue);
	}

	// clips the given fractions of darkest and brightest pixels and stretches the rest to 0..255
	private void buildLut(long[] histY, int[] lut, long pixCount, float clipLow, float clipHigh) {
		// These are the pixel counts to clip. For example, 1,000,000 pixels with clipLow 0.02
		// gives 20,000.
		long low = (int)(clipLow * pixCount);
		long high = (int)(clipHigh * pixCount);
		long acc = 0;

		int minValue = 0;
		// Walks up from level 0 until at least low pixels are counted. minValue ends one past the
		// last level added, and stays 0 when low is 0.
		for (int i = 0; acc < low; i++) {
			acc += histY[i];
			minValue = i + 1;
		}

		int maxValue = 255;
		acc = 0;
		// The same walk from level 255 downward. maxValue ends one below the last level added, and
		// stays 255 when high is 0.
		for (int i = 255; acc < high; i--) {
			acc += histY[i];
			maxValue = i - 1;
		}

		// Equal or crossed bounds give no usable range, so the identity table is used instead.
		if (minValue < maxValue) {
			// Example: bounds 10 and 245 give a = 255/235, about 1.085, so level 128 maps to
			// (int)(1.085 * 118) = 128.
			float a = 255.0f / (maxValue - minValue);

			for (int i = 0; i < 256; i++) {
				if (i <= minValue)
					lut[i] = 0;
				else if (i >= maxValue)
					lut[i] = 255;
				else
					lut[i] = Math.min((int)(a * (i - minValue)), 255);
			}
		} else {
			for (int i = 0; i < 256; i++) {
				lut[i] = i;
			}
		}
	}

	@Override
	public Rect applyFilter(Bitmap source, Bitmap dest, boolean isPreview) {
		int minValue = ((IntParam)getParam(0)).getValue();
		int maxValue = ((IntParam)getParam(1)).getValue();

		long[] histY = new long[256];
		int[] lut = new int[256];
		long pixCount = source.getWidth() * source.getHeight();
		LNativeFilter.getHistogramY(source, histY);

		// The default slider value of 20 becomes a clip fraction of 0.02 at each end.
		float clipLow = minValue / 1000f, clipHigh = maxValue / 1000f;

		buildLut(histY, lut, pixCount, clipLow, clipHigh);

		LNativeFilter.applyColorMapY(source, dest, lut);

		return null;
	}

	@Override
	public int getFlags() {
		return 3079;
	}
}
