/*
 * Blurs the source into dest through a native routine, using one radius slider that runs from 1 to
 * 150 and starts at 5.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;

import app.res.LocaleManager;

import lib.image.filter.jni.LNativeFilter;

class BlurFilter extends ImageFilter {

	public BlurFilter(Context context, String name, String title) {
		super(context, name, title);

		IntParam radiusParam = new IntParam("Radius", LocaleManager.getString2(context, 155), 1, 150, 5);
		radiusParam.setFormatter(new IntParam.IntFormatter());
		addParam(radiusParam);
	}

	@Override
	public Rect applyFilter(Bitmap source, Bitmap dest, boolean isPreview) {
		int radius = ((IntParam)getParam(0)).getValue();
		// In preview the radius is forced to 2, so slider values above 2 show their full effect
		// only in the non-preview render.
		if (isPreview)
			radius = 2;

		LNativeFilter.applyBlur(source, dest, radius);

		return null;
	}

	@Override
	public int getFlags() {
		return 2055;
	}
}
