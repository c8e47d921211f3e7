/*
 * Moves each pixel between its own color and its luma using a color matrix, with the mix set by
 * the Amount slider.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.IntParam;
import app.filter.basic.BaseColorMatrixFilter;

import app.res.LocaleManager;

class DesaturateFilter extends BaseColorMatrixFilter {

	public DesaturateFilter(Context context, String name, String title) {
		super(context, name, title);
		addParam(new IntParam("Amount", LocaleManager.getString2(context, 152), 0, 100, 100));
	}

	@Override
	public Rect applyFilter(Bitmap source, Bitmap dest, boolean isPreview) {
		// Amount 100 (the default) gives desat 0, so every channel becomes pure luma. Amount 0
		// gives the identity matrix. Amount 40 keeps 60% of each original channel plus 40% luma.
		int value = 100 - ((IntParam)getParam(0)).getValue();
		float desat = value / 100f;
		float invSat = 1 - desat;

		float[] matrix = {
				invSat * 0.2126f + desat, invSat * 0.7152f, invSat * 0.0722f, 0, 0, 
				invSat * 0.2126f, invSat * 0.7152f + desat, invSat * 0.0722f, 0, 0, 
				invSat * 0.2126f, invSat * 0.7152f, invSat * 0.0722f + desat, 0, 0, 
				0, 0, 0, 1, 0 };

		applyColorMatrix(source, dest, matrix);

		return null;
	}

	@Override
	public int getFlags() {
		return 2055;
	}
}
