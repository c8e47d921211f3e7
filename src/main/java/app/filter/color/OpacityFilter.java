/*
 * Redraws the source onto a cleared dest with the paint alpha set from the 0–255 Opacity
 * parameter, which defaults to 128.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.bitmap.BitmapUtils;
import app.res.LocaleManager;

class OpacityFilter extends ImageFilter {
	
	private final Paint paint;
	
	public OpacityFilter(Context context, String name, String title) {
		super(context, name, title);
		
		addParam(new IntParam("Opacity", LocaleManager.getString2(context, 152), 0, 255, 128));
		
		this.paint = createPaint();
	}
	
	@Override
	public Rect applyFilter(Bitmap src, Bitmap dest, boolean isPreview) {
		int opacity = ((IntParam)getParam(0)).getValue();
		
		Canvas canvas = new Canvas(dest);
		// Clearing first means the result is src faded over transparency rather than over older
		// dest content.
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		
		Paint paint = this.paint;
		// An alpha of 0 leaves dest fully transparent and 255 copies src unchanged. The default
		// 128 is about half.
		paint.setAlpha(opacity);
		BitmapUtils.drawBitmap(canvas, src, 0, 0, paint, false);
		
		BitmapUtils.releaseCanvas(canvas);
		return null;
	}

	@Override
	public int getFlags() {
		return 7;
	}

}
