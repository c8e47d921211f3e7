/*
 * Replaces colors close to a chosen source color with a chosen new color. Both color parameters
 * and a 0–255 tolerance are handed to the native applyColorSplashRgb routine. No state is kept,
 * and every input is read from the parameters on each call.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import app.filter.ColorParam;
import app.filter.ImageFilter;
import app.filter.IntParam;
import app.filter.IntParam.GridParamListener;
import lib.image.filter.jni.LNativeFilter;
import app.res.LocaleManager;

class ColorReplaceFilter extends ImageFilter {
	
	public ColorReplaceFilter(Context context, String name, String title) {
		super(context, name, title);
		
		addParam(new ColorParam("SourceColor", LocaleManager.getString2(context, 458), Color.WHITE, 12));
		addParam(new ColorParam("NewColor", LocaleManager.getString2(context, 459), Color.WHITE, 11));
		
		GridParamListener gridListener = new GridParamListener();
		{
			IntParam param = new IntParam("Tolerance", LocaleManager.getString2(context, 154), 0, 255, 50);
			param.addListener(gridListener);
			addParam(param);
		}
	}
	
	@Override
	public Rect applyFilter(Bitmap src, Bitmap dest, boolean isPreview) {
		// Indices follow the addParam order in the constructor: 0 is the source color, 1 the new
		// color and 2 the tolerance.
		int sourceColor = ((ColorParam)getParam(0)).getColor();
		int newColor = ((ColorParam)getParam(1)).getColor();
		int toleranceColor = ((IntParam)getParam(2)).getValue();
		
		// The native argument order is source color, tolerance, new color. This differs from the
		// order in which the values are read above.
		LNativeFilter.applyColorSplashRgb(src, dest, sourceColor, toleranceColor, newColor);
		return null;
	}
	
	@Override
	public int getFlags() {
		return 7;
	}
	
}
