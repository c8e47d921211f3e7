/*
 * Posterizes the image by building a 256-entry table that quantizes each 8-bit level to `levels`
 * evenly spaced values. The same table is applied to red, green and blue through the native
 * color-map routine.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;
import app.filter.IntParam.GridParamListener;
import lib.image.filter.jni.LNativeFilter;
import app.res.LocaleManager;

public class LevelsFilter2 extends ImageFilter {
	
	private int[] levelTable = new int[256];
	
	public LevelsFilter2(Context context, String name, String title) {
		super(context, name, title);
		
		{
			IntParam param = new IntParam("Levels", LocaleManager.getString2(context, 468), 2, 32, 256, 6);
			param.addListener(new GridParamListener());
			addParam(param);
		}
	}
	
	@Override
	public Rect applyFilter(Bitmap src, Bitmap dest, boolean isPreview) {
		int levels = ((IntParam)getParam(0)).getValue();
		// Clamping to 2..256 keeps the divisor levels - 1 at least 1.
		levels = Math.max(2, Math.min(levels, 256));
		
		for(int i = 0; i < 256; i++) {
			double lower = i / 255.0;
			// Example with levels 6, giving steps of 1/5. Input 100 gives 100/255 ≈ 0.392, times 5
			// ≈ 1.96, which rounds to 2, then 0.4 × 255 + 0.5 = 102.5 and finally 102. The outputs
			// are 0, 51, 102, 153, 204 and 255.
			double value = Math.round(lower * (levels - 1.0)) / (levels - 1.0);
			value = value * 255 + 0.5;
			levelTable[i] = Math.max(0, Math.min((int)value, 255));
		}
		LNativeFilter.applyColorMapRGB(src, dest, levelTable, levelTable, levelTable);

		return null;
	}
	
	@Override
	public int getFlags() {
		return 2055;
	}
	
}
