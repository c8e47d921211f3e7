/*
 * Applies a sigmoid contrast curve to the red channel only, leaving green and blue unchanged, then
 * darkens the edges with a black vignette centered on the image. The vignette runs in place on
 * dst, so it must follow the color map.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;
import app.res.LocaleManager;
import lib.image.filter.jni.LNativeFilter;

class LomoFilter extends ImageFilter
{
	private int[] curveLut = new int[256];
	private int[] identityLut = new int[256];

	public LomoFilter(Context context, String key, String title)
	{
		super(context, key, title);

		addParam(new IntParam("Amount", LocaleManager.getString2(context, 152), 0, 1000, 500));
		addParam(new IntParam("Vignette", LocaleManager.getString2(context, 536), 0, 100, 25));

		// The clamp cannot change i here, so this table maps every value to itself.
		for (int i = 0; i <= 255; ++i)
		{
			identityLut[i] = Math.min(Math.max(0, i), 255);
		}
	}

	// sigmoid contrast curve, normalized to the full 0..255 range
	private void buildCurve(float slope)
	{
		// v0 and v1 are the sigmoid values at the two ends of the shifted range. Normalizing by
		// them maps input 0 to 0 and 255 to 255 whatever the slope.
		float f = -0.5f;
		float v0 = 1.0f / (1.0f + (float)Math.exp(-(f / slope)));
		f = +0.5f;
		float v1 = 1.0f / (1.0f + (float)Math.exp(-(f / slope)));

		for (int i = 0; i <= 255; ++i)
		{
			f = i / 255.0f - 0.5f;
			float v = 1.0f / (1.0f + (float)Math.exp(-(f / slope)));
			v = (v - v0) * 255.0f / (v1 - v0);
			curveLut[i] = Math.min(Math.max(0, (int)v), 255);
		}
	}

	@Override
	public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview)
	{
		IntParam p = (IntParam) getParam(0);
		int amount = p.getValue();

		p = (IntParam) getParam(1);
		int vignette = p.getValue();

		// A larger amount gives a smaller slope and a steeper curve: 0 gives 0.25, the default 500
		// gives 0.15, and 1000 gives 0.05.
		float slope = 0.25f - 2.0f * amount / 10000.0f;
		buildCurve(slope);
		LNativeFilter.applyColorMapRGB(src, dst, curveLut, identityLut, identityLut);

		// With the default vignette of 25, f1 is 5 and f2 is 42, so the call passes 95, 45 and 42.
		// Integer division truncates these values.
		int f1 = 20 * vignette / 100;
		int f2 = 30 + 50 * vignette / 100;
		LNativeFilter.applyVignette(dst, dst, dst.getWidth()/2, dst.getHeight()/2, 100-f1, 40+f1, f2, 0xff000000);

		return null;
	}

	@Override
	public int getFlags()
	{
		return 2049;
	}
}
