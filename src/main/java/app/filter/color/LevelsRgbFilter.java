/*
 * Does the same clip-and-stretch as LevelsFilter, but per channel. Red, green and blue each get
 * their own histogram and table, so each channel can be stretched by a different amount.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;

import app.res.LocaleManager;

import lib.image.filter.jni.LNativeFilter;

class LevelsRgbFilter extends ImageFilter {

	public LevelsRgbFilter(Context context, String name, String title) {
		super(context, name, title);

		IntParam minValue = new IntParam("Low", LocaleManager.getString2(context, 465),  0, 60, 20);
		minValue.setDivisor(1000);
		addParam(minValue);

		IntParam maxValue = new IntParam("High", LocaleManager.getString2(context, 466),  0, 60, 20);
		maxValue.setDivisor(1000);
		addParam(maxValue);
	}

	// clips the given fractions of darkest and brightest values and stretches the rest to 0..255
	private void buildLut(long[] histY, int[] lut, long pixCount, float clipLow, float clipHigh) {
		// These are the counts of this channel's values to clip at each end, using the same
		// fractions for all three channels.
		long low = (int)(clipLow * pixCount);
		long high = (int)(clipHigh * pixCount);
		long acc = 0;

		int minValue = 0;
		// Example: low 5 with histY[0] = 3 and histY[1] = 4 reaches 7 after level 1, so minValue
		// is 2.
		for (int i = 0; acc < low; i++) {
			acc += histY[i];
			minValue = i + 1;
		}

		int maxValue = 255;
		acc = 0;
		// Example: high 5 with histY[255] = 10 stops after one step, so maxValue is 254.
		for (int i = 255; acc < high; i--) {
			acc += histY[i];
			maxValue = i - 1;
		}

		// Equal bounds would divide by zero and crossed bounds leave no range, so this channel
		// keeps the identity table.
		if (minValue < maxValue) {
			// Example: bounds 20 and 200 give a = 255/180, about 1.417, so value 110 maps to
			// (int)(1.417 * 90) = 127.
			float a = 255.0f / (maxValue - minValue);

			for (int i = 0; i < 256; i++) {
				lut[i] = (i <= minValue) ? 0 :
						((i >= maxValue) ? 255 : (Math.min((int)(a * (i - minValue)), 255)));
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

		// Histograms and tables are allocated fresh on each call, so nothing carries over from one
		// render to the next.
		long[] histR = new long[256];
		long[] histG = new long[256];
		long[] histB = new long[256];
		int[] lutR = new int[256];
		int[] lutG = new int[256];
		int[] lutB = new int[256];
		long pixCount = source.getWidth() * source.getHeight();
		LNativeFilter.getHistogramRGB(source, histR, histG, histB);

		float clipLow = minValue / 1000f, clipHigh = maxValue / 1000f;

		// Each channel's table depends only on its own histogram, with the same clip fractions and
		// pixel count for all three.
		buildLut(histR, lutR, pixCount, clipLow, clipHigh);
		buildLut(histG, lutG, pixCount, clipLow, clipHigh);
		buildLut(histB, lutB, pixCount, clipLow, clipHigh);

		LNativeFilter.applyColorMapRGB(source, dest, lutR, lutG, lutB);

		return null;
	}

	@Override
	public int getFlags() {
		return 3079;
	}
}
