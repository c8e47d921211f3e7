/*
 * Whitening: the amount slider from 0 to 100 is scaled to 0.0 to 1.0 and passed to a native
 * routine. Touch tools get a 40 dp brush converted to pixels.
 */
package app.filter.portrait;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;

import app.res.LocaleManager;

import lib.image.filter.jni.LNativeFilter;

class WhitenFilter extends ImageFilter {

	public WhitenFilter(Context context, String name, String title) {
		super(context, name, title);

		addParam(new IntParam("Amount", LocaleManager.getString2(context, 152), 0, 100, 50));
	}

	@Override
	public Rect applyFilter(Bitmap source, Bitmap dest, boolean isPreview) {
		float amount = ((IntParam)getParam(0)).getValue() / 100f;

		// The last native argument is always 0xff, and only the amount varies.
		LNativeFilter.applyWhiten(source, dest, amount, 0xff);

		return null;
	}

	@Override
	public int getBrushSize() {
		return LocaleManager.dpToPx(getContext(), 40);
	}

	@Override
	public int getFlags() {
		return 196;
	}
}
