/*
 * Builds one 256-entry tone curve from the base class's burn mode and the amount slider, then
 * applies it through a native color-map call. The lut field is refilled on every apply.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.IntParam;
import app.filter.basic.BaseColorFilter;
import app.res.LocaleManager;
import lib.image.filter.jni.LNativeFilter;

public class ColorBurnFilter extends BaseColorFilter
{
	private final int[] lut = new int[256];

	public ColorBurnFilter(Context context, String key, String title)
	{
		super(context, key, title);

		IntParam p;
		p = new IntParam("Amount", LocaleManager.getString2(context, 152), 0, 100, 30);
		p.setScale(100);
		addParam(p);
	}

	@Override
	public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview)
	{
		IntParam p = (IntParam) getParam(0);
		int amount = p.getValue();

		buildCurve(modeBurn, amount, lut);
		// The same table is passed for all three channels, so red, green and blue get an identical
		// mapping.
		LNativeFilter.applyColorMapRGB(src, dst, lut, lut, lut);
		return null;
	}

	@Override
	public int getFlags()
	{
		return 2055;
	}
}
