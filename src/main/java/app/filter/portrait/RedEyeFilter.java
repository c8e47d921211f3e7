/*
 * Red-eye removal. It passes the whole source and a threshold from 0 to 100 to a native routine,
 * and reports a brush size of 40 dp converted to pixels.
 */
package app.filter.portrait;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;

import app.res.LocaleManager;

import lib.image.filter.jni.LNativeFilter;

class RedEyeFilter extends ImageFilter {

	public RedEyeFilter(Context context, String name, String title) {
		super(context, name, title);

		addParam(new IntParam("Threshold", LocaleManager.getString2(context, 153),  0, 100, 50));
	}

	@Override
	public Rect applyFilter(Bitmap source, Bitmap dest, boolean isPreview) {
		int threshold = ((IntParam)getParam(0)).getValue();
		// The full image goes to the native call; this method does not select any eye region
		// itself.
		LNativeFilter.applyRedEyeFull(source, dest, threshold);
		return null;
	}

	@Override
	public int getBrushSize() {
		return LocaleManager.dpToPx(getContext(), 40);
	}

	@Override
	public int getFlags() {
		return 228;
	}
}
