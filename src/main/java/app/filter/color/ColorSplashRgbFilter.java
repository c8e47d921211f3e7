/*
 * Splash filter that passes two colors and a tolerance to the native applyColorSplashRgb: the
 * pixel under a touch point and the Color parameter. The touch handling mirrors the hue-point
 * filter: take any new touch, use the image center in preview, bounds-check, and treat reset's
 * (-1, -1) as no point. When there is no valid point or the native call throws, src is drawn onto
 * dest with a SRC-mode paint instead.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import app.filter.ColorParam;
import app.filter.ImageFilter;
import app.filter.IntParam;
import app.filter.IntParam.GridParamListener;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.jni.LNativeFilter;
import app.res.LocaleManager;

class ColorSplashRgbFilter extends ImageFilter {
	
	/**
	 * Last point used, kept between calls and overwritten by each new touch or by the preview
	 * center.
	 */
	private final int[] touchPoint;
	private final Paint paint;
	
	public ColorSplashRgbFilter(Context context, String name, String title) {
		super(context, name, title);
		
		touchPoint = new int[2];
		
		addParam(new ColorParam("Color", LocaleManager.getString2(context, 135), Color.WHITE, 3));
		
		GridParamListener gridListener = new GridParamListener();
		{
			IntParam param = new IntParam("Tolerance", LocaleManager.getString2(context, 154), 0, 255, 50);
			param.addListener(gridListener);
			addParam(param);
		}
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);
		// SRC mode writes src pixels, alpha included, straight into dest. The fallback is
		// therefore an exact copy rather than a blend over whatever dest held.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		
		this.paint = paint;
	}
	
	@Override
	public Rect applyFilter(Bitmap src, Bitmap dest, boolean isPreview) {
		int sourceColor = ((ColorParam)getParam(0)).getColor();
		// The 0–255 tolerance is passed unscaled, unlike the hue filters, which multiply theirs by
		// ten.
		int toleranceColor = ((IntParam)getParam(1)).getValue();
		
		int[] touchPoint = getTouchPoint();
		if (touchPoint != null) {
			this.touchPoint[0] = touchPoint[0];
			this.touchPoint[1] = touchPoint[1];
		}
		
		if (isPreview) {
			this.touchPoint[0] = src.getWidth() / 2;
			this.touchPoint[1] = src.getHeight() / 2;
		}
		
		if (this.touchPoint[0] >= 0 && this.touchPoint[0] < src.getWidth()
			&& this.touchPoint[1] >= 0 && this.touchPoint[1] < src.getHeight())
		{
			try {
				// The sampled pixel goes in the first color slot of applyColorSplashRgb and the
				// Color parameter in the last.
				int newColor = src.getPixel(this.touchPoint[0], this.touchPoint[1]);
				LNativeFilter.applyColorSplashRgb(src, dest, newColor, toleranceColor, sourceColor);
				return null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// no valid point or the splash failed: draw the source unchanged
		Canvas canvas = new Canvas(dest);
		BitmapUtils.drawBitmap(canvas, src, 0, 0, this.paint, false);
		BitmapUtils.releaseCanvas(canvas);
		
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
