/*
 * Changes contrast using a 4x5 color matrix applied by the base class. The matrix is built from a
 * slider stored in thousandths, from 0 to 3000.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.IntParam;
import app.filter.basic.BaseColorMatrixFilter;

import app.res.LocaleManager;

class ContrastFilter extends BaseColorMatrixFilter {

	public ContrastFilter(Context context, String name, String title) {
		super(context, name, title);

		IntParam contrastValue = new IntParam("Contrast", LocaleManager.getString2(context, 439), 0, 3000, 1000);
		contrastValue.setDivisor(1000);
		addParam(contrastValue);
	}

	@Override
	public Rect applyFilter(Bitmap source, Bitmap dest, boolean isPreview) {
		IntParam contrastValue = (IntParam)getParam(0);
		// The slider maps to 0 to 3, with scale = value + 1 and offset = -128 * value. At the
		// default of 1000, scale is 2 and offset is -128, so grey 128 stays 128 and grey 64
		// becomes 0.
		float value = contrastValue.getValue() / 1000f;
		float scale = value + 1f;
		float translate = -128f * value;

		// Every color row uses the same luma weights, so all three output channels get the same
		// value.
		float[] matrix = {
				scale * 0.2126f, scale * 0.7152f, scale * 0.0722f, 0, translate, 
				scale * 0.2126f, scale * 0.7152f, scale * 0.0722f, 0, translate, 
				scale * 0.2126f, scale * 0.7152f, scale * 0.0722f, 0, translate, 
				0, 0, 0, 1, 0 };

		applyColorMatrix(source, dest, matrix);

		return null;
	}

	@Override
	public int getFlags() {
		return 2055;
	}
}
