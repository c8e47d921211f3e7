/*
 * Sharpens with a 3×3 native convolution whose weight comes from Amount. The eight neighbors get
 * -amount and the center gets 2000 + 8 × amount.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.filter.jni.LNativeFilter;
import app.res.LocaleManager;

class SharpenFilter extends ImageFilter {
	
	public SharpenFilter(Context context, String name, String title) {
		super(context, name, title);
		
		addParam(new IntParam("Amount", LocaleManager.getString2(context, 152), 0, 500, 100));
	}
	
	@Override
	public Rect applyFilter(Bitmap src, Bitmap dest, boolean isPreview) {
		int amount = ((IntParam)getParam(0)).getValue();
		int[] m = new int[]{
				-amount, -amount, -amount,
				-amount, 2000 + amount * 8, -amount,
				-amount, -amount, -amount
		};

		// The weights always sum to 2000, which equals the 0x7d0 passed with them. For example,
		// amount 100 gives 2800 - 8 × 100 = 2000, and amount 0 leaves only the center weight.
		LNativeFilter.applyConvolutionMatrix(src, dest, m, 0x7d0, 0);
		return null;
	}
	
	@Override
	public int getFlags() {
		return 2055;
	}

}
