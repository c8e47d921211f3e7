/*
 * Clips the image to a rounded rectangle with transparent corners. The single radius option is
 * converted to a pixel radius against the shorter side, and the source is painted through a
 * round-rect path using a bitmap shader.
 */
package app.effect.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.bitmap.BitmapUtils;
import app.res.LocaleManager;

class RoundCornersFilter extends ImageFilter {

	private final Paint paint;

	public RoundCornersFilter(Context context, String id, String name) {
		super(context, id, name);
		addParam(new IntParam("Radius", LocaleManager.getString2(context, 155), 0, 1000, 100));
		paint = createPaint();
	}

	@Override
	public Rect applyFilter(Bitmap src, Bitmap dst, boolean resMode) {
		// The option range 0..1000 maps to 0..0.5 of the shorter side. The default 100 on a
		// 600x400 image gives 0.05 * 400 = 20 px, and 1000 gives 200, fully rounding the short
		// edges.
		float rFactor = ((IntParam) getParam(0)).getValue() / 2000f;
		Canvas canvas = new Canvas(dst);
		// Cleared first so the cut-off corners become transparent instead of keeping earlier
		// pixels.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		Shader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint.setShader(shader);

		Path path = new Path();
		int width = src.getWidth();
		int height = src.getHeight();
		int min = Math.min(width, height);
		RectF rectF = new RectF(0, 0, width, height);

		float r = min * rFactor;
		path.addRoundRect(rectF, r, r, Path.Direction.CW);
		canvas.drawPath(path, paint);
		// The shader is removed so the paint, which is kept between calls, does not hold on to the
		// source. The method returns null.
		paint.setShader(null);
		BitmapUtils.releaseCanvas(canvas);
		return null;
	}

	@Override
	public int getFlags() {
		return 2049;
	}
}
