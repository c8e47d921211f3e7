/*
 * Applies one 256-entry tone curve equally to red, green and blue. The curve is rebuilt on every
 * call by the inherited buildCurve, using modeDodge and the Amount parameter. The native color-map
 * routine then applies it.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.IntParam;
import app.filter.basic.BaseColorFilter;
import lib.image.filter.jni.LNativeFilter;
import app.res.LocaleManager;

public class ColorMapFilter extends BaseColorFilter {
	
	/**
	 * Reused curve buffer with one output per 8-bit input level. The same array is passed for all
	 * three channels.
	 */
	private final int[] lookupTable; 
	
	public ColorMapFilter(Context context, String name, String title) {
		super(context, name, title);
		
		int[] lookupTable = new int[256];
		this.lookupTable = lookupTable;
		
		IntParam param = new IntParam("Amount", LocaleManager.getString2(context, 152), 0, 100,  30);
		param.setScale(100);
		addParam(param);
	}
	
	@Override
	public Rect applyFilter(Bitmap src, Bitmap dest, boolean isPreview) {
		int amount = ((IntParam)getParam(0)).getValue();
		// fills this.lookupTable in place
		buildCurve(modeDodge, amount, this.lookupTable);
		int[] table = this.lookupTable;
		LNativeFilter.applyColorMapRGB(src, dest, table, table, table);
		return null;
	}
	
	@Override
	public int getFlags() {
		return 2055;
	}
	
}
