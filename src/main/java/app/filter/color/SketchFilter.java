/*
 * Passes one Amount value, from 1 to 50 with a default of 1, to the native sketch routine. The
 * value is displayed through an IntFormatter.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;
import app.filter.IntParam.IntFormatter;
import lib.image.filter.jni.LNativeFilter;
import app.res.LocaleManager;

class SketchFilter extends ImageFilter {
	
	public SketchFilter(Context context, String name, String title) {
		super(context, name, title);
		
		IntParam amount = new IntParam("Amount", LocaleManager.getString2(context, 152), 1, 50, 1);
		amount.setFormatter(new IntFormatter());
		addParam(amount);
	}
	
	@Override
	public Rect applyFilter(Bitmap src, Bitmap dest, boolean isPreview) {
		int amount = ((IntParam)getParam(0)).getValue();
		// The value goes to native code unscaled, and nothing is kept between calls.
		LNativeFilter.applySketch(src, dest, amount);
		return null;
	}
	
	@Override
	public int getFlags() {
		return 2055;
	}

}
