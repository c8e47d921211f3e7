/*
 * Inverts the colour channels with a 4x5 colour matrix that the base class applies, returning null
 * so all of dst is kept.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.basic.BaseColorMatrixFilter;

/**
 * Negative: every colour channel becomes 255 - value, alpha is kept.
 */
class InvertFilter extends BaseColorMatrixFilter {

	/**
	 * Each colour row is -1 times its own channel plus 255, e.g. red 200 becomes 55; the last row
	 * passes alpha through.
	 */
	private static final float[] MATRIX = new float[] {
			-1, 0, 0, 0, 255,
			0, -1, 0, 0, 255,
			0, 0, -1, 0, 255,
			0, 0, 0, 1, 0 };

	public InvertFilter(Context context, String name, String title) {
		super(context, name, title);
	}

	@Override
	public Rect applyFilter(Bitmap source, Bitmap dest, boolean isPreview) {
		applyColorMatrix(source, dest, MATRIX);
		return null;
	}

	@Override
	public int getFlags() {
		// 2055 is 0x807: whole-image, shape and brush modes plus the image-object bit.
		return 2055;
	}
}
