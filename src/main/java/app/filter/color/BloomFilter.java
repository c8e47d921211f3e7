/*
 * Gives a bloom effect. It takes a radius slider (1 to 100) and an amount slider (0 to 100) and
 * passes both to a native routine that writes into dest.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;

import app.res.LocaleManager;

import lib.image.filter.jni.LNativeFilter;

class BloomFilter extends ImageFilter {

	public BloomFilter(Context context, String name, String title) {
		super(context, name, title);

		IntParam radiusParam = new IntParam("Radius", LocaleManager.getString2(context, 155), 1, 100, 20);
		radiusParam.setFormatter(new IntParam.IntFormatter());
		addParam(radiusParam);
		addParam(new IntParam("Amount", LocaleManager.getString2(context, 152), 0, 100, 50));
	}

	@Override
	public Rect applyFilter(Bitmap source, Bitmap dest, boolean isPreview) {
		int radius = ((IntParam)getParam(0)).getValue();
		// The third native argument is fixed at 50 here, so only radius and amount can be changed
		// by the user.
		int percent = 50;
		int amount = ((IntParam)getParam(1)).getValue();

		// Preview renders always use radius 9, whatever the slider says, so a preview can look
		// different from the full render.
		if (isPreview)
			radius = 9;

		LNativeFilter.applyBloom(source, dest, radius, percent, amount);

		return null;
	}

	@Override
	public int getFlags() {
		return 2055;
	}
}
