/*
 * Applies gamma correction. It fills three 256-entry tables with the same power curve, then maps
 * each channel through them natively. The slider is stored in thousandths from 500 to 3000 and
 * read as gamma 0.5 to 3.0.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;

import app.res.LocaleManager;

import lib.image.filter.jni.LNativeFilter;

class GammaFilter extends ImageFilter {

	/**
	 * These tables are reused across calls, and buildCurves rewrites all 256 entries of each one
	 * before the native call.
	 */
	private int[] redCurve = new int[256];
	private int[] greenCurve = new int[256];
	private int[] blueCurve = new int[256];

	public GammaFilter(Context context, String name, String title) {
		super(context, name, title);

		IntParam gammaValue = new IntParam("Gamma", LocaleManager.getString2(context, 152),  500, 3000, 1000);
		gammaValue.setFormatter(new IntParam.ValueFormatter() {
			@Override
			public String format(int value) {
				// Shows the stored integer in thousandths; for example, 1500 displays as 1.5.
				return ""+((int)(value / 1000f * 1000f))/1000f;
			}
		});
		addParam(gammaValue);
	}

	private void buildCurves(float gamma) {
		double dg = gamma;
		for (int i = 0; i < 256; i++) {
			// Each entry is 255 * (i/255)^(1/gamma), rounded. With gamma 2, level 64 gives 127.75
			// + 0.5, which becomes 128. Levels 0 and 255 stay fixed, and Math.min keeps the result
			// at most 255.
			redCurve[i] = Math.min(255, (int) (255.0 * Math.pow(i / 255.0, 1.0 / dg) + 0.5));
			greenCurve[i] = Math.min(255, (int) (255.0 * Math.pow(i / 255.0, 1.0 / dg) + 0.5));
			blueCurve[i] = Math.min(255, (int) (255.0 * Math.pow(i / 255.0, 1.0 / dg) + 0.5));
		}
	}

	@Override
	public Rect applyFilter(Bitmap source, Bitmap dest, boolean isPreview) {
		IntParam gammaValue = (IntParam)getParam(0);
		float gamma = gammaValue.getValue() / 1000f;

		buildCurves(gamma);

		LNativeFilter.applyColorMapRGB(source, dest,
				redCurve, greenCurve, blueCurve);

		return null;
	}

	@Override
	public int getFlags() {
		return 2055;
	}
}
