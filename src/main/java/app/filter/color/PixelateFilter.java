/*
 * Pixelates the source into dst with a block size taken from the shorter image side and an amount
 * slider. When the size truncates to zero, it draws the source unchanged instead.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;
import app.res.LocaleManager;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.jni.LNativeFilter;

class PixelateFilter extends ImageFilter
{
	private final Paint paint;

	public PixelateFilter(Context context, String key, String title)
	{
		super(context, key, title);

		IntParam p = new IntParam("Amount", LocaleManager.getString2(context, 152), 1, 100, 50);
		p.setScale(100);
		addParam(p);

		Paint pt = new Paint();
		pt.setAntiAlias(true);
		pt.setDither(false);
		pt.setFilterBitmap(true);
		paint = pt;
	}

	@Override
	public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview)
	{
		IntParam p = (IntParam) getParam(0);
		int stretchDst = p.getValue();
		if (preview)
		{
			// Preview ignores the slider and always uses 50.
			stretchDst = 50;
		}
		// The block size is ((shorter side + 25) / 50) times amount * 3 / 100, truncated. For
		// example, a 1000x800 image at 50 gives 16.5 * 1.5 = 24.75, so 24.
		float smallW = (Math.min(src.getWidth(), src.getHeight()) + 25) / 50.0f;
		int pixelSize = (int)(smallW * (stretchDst * 3.0 / 100));
		
		// Small images or low amounts land here: a shorter side of 10 at amount 1 gives 0.7 *
		// 0.03, which truncates to 0, so src is drawn unchanged.
		if (pixelSize <= 0)
		{
			Canvas c = new Canvas(dst);
			BitmapUtils.drawBitmap(c, src, 0, 0, paint, false);
			BitmapUtils.releaseCanvas(c);
		}
		else
		{
			LNativeFilter.applyPixelate(src, dst, pixelSize);
		}
		return null;
	}

	@Override
	public int getFlags()
	{
		return 2055;
	}
}
