/*
 * Adjusts exposure, brightness, contrast, saturation, temperature, green tint and hue from seven
 * integer parameters. Each call loads the parameters into one reused ColorMatrix and draws the
 * source through a paint carrying the matrix's color filter. Values are read by position, so the
 * order of addParam in the constructor must match the slot indices passed to setValue.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.drawing.ColorMatrix;
import app.filter.ImageFilter;
import app.filter.IntParam;
import app.filter.IntParam.GridParamListener;
import lib.image.bitmap.BitmapUtils;
import app.res.LocaleManager;

public class ColorAdjustFilter extends ImageFilter {
	
	private final ColorMatrix colorMatrix;
	private final Paint paint;
	
	public ColorAdjustFilter(Context context, String name, String title) {
		super(context, name, title);
		
		// One GridParamListener instance is shared by all seven parameters.
		GridParamListener gridListener = new GridParamListener();
		{
			IntParam param = new IntParam("Exposure", LocaleManager.getString2(context, 437), -127, 127, 0);
			param.addListener(gridListener);
			addParam(param);
		}
		{
			IntParam param = new IntParam("Brightness", LocaleManager.getString2(context, 438), -127, 127, 0);
			param.addListener(gridListener);
			addParam(param);
		}
		{
			IntParam param = new IntParam("Contrast", LocaleManager.getString2(context, 439), -127, 127, 0);
			param.addListener(gridListener);
			addParam(param);
		}
		{
			IntParam param = new IntParam("Saturation", LocaleManager.getString2(context, 435), 0, 200, 100);
			param.addListener(gridListener);
			addParam(param);
		}
		{
			IntParam param = new IntParam("Temperature", LocaleManager.getString2(context, 436), 3000, 6500, 17000, 6500);
			param.addListener(gridListener);
			addParam(param);
		}
		{
			IntParam param = new IntParam("TintGreen", LocaleManager.getString2(context, 440), -100, 100, 0);
			param.addListener(gridListener);
			addParam(param);
		}
		{
			IntParam param = new IntParam("Hue", LocaleManager.getString2(context, 434), -180, 180, 0);
			param.addListener(gridListener);
			addParam(param);
		}
		
		Paint paint = createPaint();
		this.paint = paint;
		this.colorMatrix = new ColorMatrix();
	}
	
	@Override
	public Rect applyFilter(Bitmap src, Bitmap dest, boolean isPreview) {
		ColorMatrix colorMatrix = this.colorMatrix;
		// The matrix is shared across calls, so it is reset before loading. Otherwise values from
		// the previous run would remain in it. Slot i takes getParam(i), so slot 0 is Exposure and
		// slot 6 is Hue.
		colorMatrix.reset();
		colorMatrix.setValue(0, ((IntParam)getParam(0)).getValue());
		colorMatrix.setValue(1, ((IntParam)getParam(1)).getValue());
		colorMatrix.setValue(2, ((IntParam)getParam(2)).getValue());
		colorMatrix.setValue(3, ((IntParam)getParam(3)).getValue());
		colorMatrix.setValue(4, ((IntParam)getParam(4)).getValue());
		colorMatrix.setValue(5, ((IntParam)getParam(5)).getValue());
		colorMatrix.setValue(6, ((IntParam)getParam(6)).getValue());
		
		Canvas canvas = new Canvas(dest);
		// Dest is cleared to fully transparent before src is drawn onto it through the color
		// filter.
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
	
		Paint paint = this.paint;
		paint.setColorFilter(colorMatrix.getColorFilter());
		BitmapUtils.drawBitmap(canvas, src, 0, 0, paint, false);
		// The filter is detached after drawing so the shared paint does not carry this matrix into
		// any later use.
		paint.setColorFilter(null);
		
		BitmapUtils.releaseCanvas(canvas);
		return null;
	}
	
	@Override
	public void reset() {
		// Only the matrix is cleared here. The parameter values are left as they are, and
		// applyFilter reloads them anyway.
		this.colorMatrix.reset();
	}

	@Override
	public int getFlags() {
		return 2055;
	}

}
