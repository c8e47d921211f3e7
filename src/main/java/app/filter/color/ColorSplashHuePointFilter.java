/*
 * Hue splash whose source color is sampled from the image at a remembered touch point, not taken
 * from a parameter. applyFilter copies the latest touch from getTouchPoint into the field, forces
 * the image center in preview, then samples that pixel for the native call. If the point is
 * outside src or the native call throws, src is copied to dest unchanged. reset stores (-1, -1),
 * which the bounds check rejects, so a full run without a new touch leaves the image unchanged.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.HueParam;
import app.filter.ImageFilter;
import app.filter.IntParam;
import app.filter.IntParam.GridParamListener;
import lib.image.filter.jni.LNativeFilter;
import app.res.LocaleManager;

class ColorSplashHuePointFilter extends ImageFilter {
	
	/**
	 * Last point used, kept between calls so that a run with no new touch reuses it. It starts at
	 * (0, 0) from array initialisation until reset sets both coordinates to -1.
	 */
	private final int[] touchPoint;
	
	public ColorSplashHuePointFilter(Context context, String name, String title) {
		super(context, name, title);
		
		touchPoint = new int[2];
		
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
		int targetColor = ((HueParam)getParam(0)).getValue() * 10;
		int toleranceColor = ((IntParam)getParam(1)).getValue() * 10;
		
		int[] touchPoint = getTouchPoint();
		if (touchPoint != null) {
			this.touchPoint[0] = touchPoint[0];
			this.touchPoint[1] = touchPoint[1];
		}
		
		// Preview always samples the center and overwrites the stored point. For example, 640×480
		// gives (320, 240).
		if (isPreview) {
			this.touchPoint[0] = src.getWidth() / 2;
			this.touchPoint[1] = src.getHeight() / 2;
		}
		
		// Coordinates must lie inside src for getPixel. The -1 values left by reset fail the first
		// test.
		if (this.touchPoint[0] >= 0 && this.touchPoint[0] < src.getWidth()
			&& this.touchPoint[1] >= 0 && this.touchPoint[1] < src.getHeight())
		{
			try {
				int sourceColor = src.getPixel(this.touchPoint[0], this.touchPoint[1]); 
				LNativeFilter.applyColorSplashHue(src, dest, sourceColor, toleranceColor, targetColor, 0, false);
				return null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// no valid point or the splash failed: copy the source unchanged
		try {
			LNativeFilter.copyPixels(src, dest);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public String getHint() {
		return LocaleManager.getString2(getContext(), 549);
	}

	@Override
	public void reset() {
		this.touchPoint[0] = -1;
		this.touchPoint[1] = -1;
	}
	
	@Override
	public boolean requiresTouch() {
		return true;
	}

	@Override
	public int getFlags() {
		return 1;
	}

}
