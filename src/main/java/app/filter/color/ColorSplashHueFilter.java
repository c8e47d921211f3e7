/*
 * Hue-based splash that reads a source color, a hue and a tolerance and scales the latter two by
 * ten. It passes them to the native applyColorSplashHue routine. No state is kept between calls.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import app.filter.ColorParam;
import app.filter.HueParam;
import app.filter.ImageFilter;
import app.filter.IntParam;
import app.filter.IntParam.GridParamListener;
import lib.image.filter.jni.LNativeFilter;
import app.res.LocaleManager;

class ColorSplashHueFilter extends ImageFilter {
	
	public ColorSplashHueFilter(Context context, String name, String title) {
		super(context, name, title);
		
		addParam(new ColorParam("SourceColor", LocaleManager.getString2(context, 458), Color.WHITE, 12));
		addParam(new HueParam("Hue", LocaleManager.getString2(context, 434), 180));
		
		GridParamListener gridListener = new GridParamListener();
		{
			IntParam param = new IntParam("Tolerance", LocaleManager.getString2(context, 154), 0, 180, 50);
			param.addListener(gridListener);
			addParam(param);
		}
	}
	
	@Override
	public Rect applyFilter(Bitmap src, Bitmap dest, boolean isPreview) {
		int sourceColor = ((ColorParam)getParam(0)).getColor();
		// Both the hue and the 0–180 tolerance are multiplied by 10 before the native call. For
		// example, the default tolerance 50 arrives as 500 and the maximum 180 as 1800.
		int targetColor = ((HueParam)getParam(1)).getValue() * 10;
		int toleranceColor = ((IntParam)getParam(2)).getValue() * 10;
		
		// The last two native arguments are fixed at 0 and false for this filter.
		LNativeFilter.applyColorSplashHue(src, dest, sourceColor, toleranceColor, targetColor, 0, false);
		return null;
	}

	@Override
	public int getFlags() {
		return 7;
	}

}
