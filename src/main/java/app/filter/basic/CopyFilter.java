/*
 * Neutral filter that copies src into dst pixel for pixel through native code and reports all of
 * dst as the result.
 */
package app.filter.basic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ImageFilter;
import lib.image.filter.jni.LNativeFilter;

/**
 * The neutral first entry of every filter list: copies the source unchanged.
 */
public class CopyFilter extends ImageFilter {

	public CopyFilter(Context context, String name, String title) {
		super(context, name, title);
	}

	@Override
	public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
		LNativeFilter.copyPixels(src, dst);
		return null;
	}

	@Override
	public int getFlags() {
		// Whole-image mode plus 0x40, which the ImageFilter flag list gives as no preset button.
		return 1 | 0x40;
	}

	@Override
	public boolean isDefault() {
		return true;
	}

	@Override
	public boolean isChanged() {
		// False keeps Apply disabled, since the copy leaves the image as it was.
		return false;
	}
}
