/*
 * Adjusts color with a 4×5 matrix built from the Amount parameter on each call, applied by the
 * inherited applyColorMatrix.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.IntParam;
import app.filter.basic.BaseColorMatrixFilter;
import app.res.LocaleManager;

class SaturationFilter extends BaseColorMatrixFilter {
	
	public SaturationFilter(Context context, String name, String title) {
		super(context, name, title);
		
		addParam(new IntParam("Amount", LocaleManager.getString2(context, 152), 50, 100, 100));
	}
	
	@Override
	public Rect applyFilter(Bitmap src, Bitmap dest, boolean isPreview) {
		// add is Amount/100, so 0.5 to 1.0. Each coefficient is a luminance weight (0.2126,
		// 0.7152, 0.0722) plus a delta times add. At 100, row one becomes 0.393, 0.769, 0.189; at
		// 50 every delta is halved. The fourth row keeps alpha unchanged.
		float add = ((IntParam)getParam(0)).getValue() / 100.f;
		float[] m = new float[]{
				0.2126f + 0.18040001f * add, 0.7152f + 0.053799987f * add, 0.0722f + 0.116799995f * add, 0, 0,
				0.2126f + 0.13640001f * add, 0.7152f + -0.029200017f * add, 0.0722f + 0.0958f * add, 0, 0,
				0.2126f + 0.059400022f * add, 0.7152f + -0.18120003f * add, 0.0722f + 0.058799997f * add, 0, 0,
				0, 0, 0, 1, 0,
		};
		
		applyColorMatrix(src, dest, m);
		return null;
	}
	
	@Override
	public int getFlags() {
		return 2055;
	}

}
