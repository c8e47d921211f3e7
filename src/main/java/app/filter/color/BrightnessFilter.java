/*
 * Changes brightness by building one 256-entry lookup table from the signed amount and applying it
 * natively to red, green and blue alike.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.IntParam;
import app.filter.basic.BaseColorFilter;

import app.res.LocaleManager;

import lib.image.filter.jni.LNativeFilter;

public class BrightnessFilter extends BaseColorFilter {

	/**
	 * This table is shared across calls. Each applyFilter rebuilds it before the native call reads
	 * it.
	 */
	private final int[] lut = new int[256];

	public BrightnessFilter(Context context, String name, String title) {
		super(context, name, title);

		IntParam brightness = new IntParam("Amount", LocaleManager.getString2(context, 152), -100, 100, 0);
		brightness.setDivisor(100);
		addParam(brightness);
	}

	@Override
	public Rect applyFilter(Bitmap source, Bitmap dest, boolean isPreview) {
		IntParam brightness = (IntParam)getParam(0);
		int value = brightness.getValue();

		// Negative amounts use the square curve with their magnitude; for example, -30 builds with
		// modeSquare and 30. Zero and positive amounts use modeScreen.
		if (value < 0)
			buildCurve(modeSquare, -value, lut);
		else
			buildCurve(modeScreen, value, lut);

		LNativeFilter.applyColorMapRGB(source, dest, lut, lut, lut);

		return null;
	}

	@Override
	public int getFlags() {
		return 2055;
	}
}
