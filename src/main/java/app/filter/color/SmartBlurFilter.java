/*
 * Runs the native smart blur with a Radius from 1 to 150 (default 30) and a Threshold from 1 to 30
 * (default 10). Only Threshold is given a GridParamListener, while Radius uses an IntFormatter.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;
import app.filter.IntParam.GridParamListener;
import app.filter.IntParam.IntFormatter;
import lib.image.filter.jni.LNativeFilter;
import app.res.LocaleManager;

class SmartBlurFilter extends ImageFilter {
	
	public SmartBlurFilter(Context context, String name, String title) {
		super(context, name, title);
		
		IntParam radius = new IntParam("Radius", LocaleManager.getString2(context, 155), 1, 150, 30);
		radius.setFormatter(new IntFormatter());
		addParam(radius);
		
		GridParamListener gridListener = new GridParamListener();
		IntParam level = new IntParam("Threshold", LocaleManager.getString2(context, 153), 1, 30, 10);
		level.addListener(gridListener);
		addParam(level);
	}
	
	@Override
	public Rect applyFilter(Bitmap src, Bitmap dest, boolean isPreview) {
		int radius = ((IntParam)getParam(0)).getValue();
		int threshold = ((IntParam)getParam(1)).getValue();
		// Radius and threshold are passed unscaled. The middle argument is fixed at 1 for this
		// filter.
		LNativeFilter.applySmartBlur(src, dest, radius, 1, threshold);
		return null;
	}
	
	@Override
	public int getFlags() {
		return 2055;
	}

}
