/*
 * Runs the native oil-paint effect at a fixed strength chosen from the mode and image size.
 * Preview uses radius 1 and level 10. Full runs use level 20 with radius 2, raised to 3 when the
 * longer side exceeds 1024.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ImageFilter;
import lib.image.filter.jni.LNativeFilter;

class OilPaintFilter extends ImageFilter {

	public OilPaintFilter(Context context, String name, String title) {
		super(context, name, title);
	}

	@Override
	public Rect applyFilter(Bitmap src, Bitmap dest, boolean isPreview) {
		int w = src.getWidth();
		int h = src.getHeight();
		int max = Math.max(w, h);

		int radius;
		int level;
		if (isPreview) {
			radius = 1;
			level = 10;
		} else {
			radius = 2;
			// For example, 1600×1200 gets radius 3, while exactly 1024 on the long side stays at
			// 2.
			if (max > 1024) {
				radius = 3;
			}
			level = 20;
		}
		
		System.currentTimeMillis();
		LNativeFilter.applyOilPaint(src, dest, radius, level);
		
		return null;
	}

	@Override
	public int getFlags() {
		return 2055;	
	}

}
