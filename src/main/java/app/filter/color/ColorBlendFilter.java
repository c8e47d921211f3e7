/*
 * Blends one chosen color over the source at a chosen strength. It reads the color and an amount
 * from 1 to 100, then hands both to a native routine.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ColorParam;
import app.filter.ImageFilter;
import app.filter.IntParam;

import app.res.LocaleManager;

import lib.image.filter.jni.LNativeFilter;

public class ColorBlendFilter extends ImageFilter {

	public ColorBlendFilter(Context context, String name, String title) {
		super(context, name, title);

		// The default color is opaque 0xff2196f3, and the trailing 9 is passed to ColorParam
		// unchanged.
		addParam(new ColorParam("Color", LocaleManager.getString2(context, 135), 0xff2196f3, 9));
		IntParam alpha = new IntParam("Amount", LocaleManager.getString2(context, 152), 1, 100,  50);
		alpha.setDivisor(100);
		addParam(alpha);
	}

	@Override
	public Rect applyFilter(Bitmap source, Bitmap dest, boolean isPreview) {
		int color = ((ColorParam) getParam(0)).getColor();
		// The amount goes to the native call as the integer read here, with no scaling in this
		// method.
		int alpha = ((IntParam) getParam(1)).getValue();

		LNativeFilter.applyBlendColor(source, dest, color, alpha);
		return null;
	}

	@Override
	public int getFlags() {
		return 2055;
	}

}
