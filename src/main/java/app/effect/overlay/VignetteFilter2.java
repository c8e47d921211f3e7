/*
 * Copies the source into the destination and then draws a vignette over it. The vignette fades
 * from a fully transparent version of the chosen color inside the image to the opaque color at the
 * edges. Its width is set by the Amount parameter. drawVignette builds the effect on a square and
 * scales it to the target size. It fills the center, adds linear gradients along the four edges,
 * and adds radial gradients in the four corners.
 */
package app.effect.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import app.res.LocaleManager;
import app.filter.ColorParam;
import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.bitmap.BitmapUtils;

class VignetteFilter2 extends ImageFilter {
	private final Paint bitmapPaint;
	private final Paint vignettePaint;
	
	public VignetteFilter2(Context context, String key, String nameKey) {
		super(context, key, nameKey);
		
		addParam(new IntParam("Amount", LocaleManager.getString2(context, 152), 0, 1000, 200)); // 0
		addParam(new ColorParam("Color", LocaleManager.getString2(context, 135), 0xFF000000, 1)); // 1
		
		bitmapPaint = createPaint();
		
		// create paint
		Paint p = new Paint();
		p.setAntiAlias(false);
		p.setDither(false);
		p.setFilterBitmap(true);
		vignettePaint = p;
	}
	
	@Override
	public Rect applyFilter(Bitmap src, Bitmap dst, boolean isPreview) {
		int amount = ((IntParam)getParam(0)).getIntValue();
		int color = ((ColorParam)getParam(1)).getValue();
		
		int w2 = dst.getWidth();
		int h2 = dst.getHeight();
		
		Canvas cv = new Canvas(dst);
		cv.drawColor(0, PorterDuff.Mode.CLEAR); // need to clean
		
		// draw source bitmap
		BitmapUtils.drawBitmap(cv, src, 0, 0, bitmapPaint, false);
		
		// draw vignette
		int baseColor = color & 0xFFFFFF;
		float opacity = amount / 1000f;
		drawVignette(cv, 0, 0, w2, h2, opacity, baseColor, baseColor | 0xFF000000);
		
		// reset canvas
		BitmapUtils.releaseCanvas(cv);
		
		return null;
	}
	
	public void drawVignette(Canvas cv, int left, int top, int w, int h,
			float opacity, int color1, int color2) {
		// Opacity is clamped to 0..1, and a zero opacity draws nothing.
		opacity = Math.min(Math.max(opacity, 0f), 1f);
		if(opacity <= 0) return;
		
		// draw on a square of the larger side, scaled down along the shorter one
		float rate1, rate2;
		// Example: w=400 and h=300 give rate1=1 and rate2=0.75, so a 400x400 square is squeezed to
		// 400x300. When w is not greater than h, w is replaced by h, so w is always the longer
		// side.
		if(w > h) {
			rate1 = 1f;
			rate2 = h / (float)w;
		} else {
			rate1 = w / (float)h;
			rate2 = 1f;
			w = h;
		}
		// Integer division runs first. At the default Amount 200, w=400 gives r=200*0.2=40.
		float r = (w / 2) * opacity;
		int irSrc = (int)r;
		// The method stops early when the fade would be narrower than one pixel, for example w=4
		// with opacity 0.2 gives 0.4.
		if(irSrc <= 0) return;
		
		cv.save();
		cv.translate(left, top);
		cv.scale(rate1, rate2);
		
		//. draw center
		vignettePaint.setShader(null);
		// With color1 carrying zero alpha and the paint's default blending, this fill leaves the
		// center unchanged.
		vignettePaint.setColor(color1);
		cv.drawRect(irSrc, irSrc, w - irSrc, w - irSrc, vignettePaint);
		
		// The paint's alpha also scales shader output. After the color1 fill it is zero, so it
		// must be set back to opaque or the gradients would be invisible.
		vignettePaint.setAlpha(0xFF);
		
		//. draw linear gradient
		vignettePaint.setShader(new LinearGradient(0, 0, 0, irSrc, color2, color1, Shader.TileMode.CLAMP));
		cv.drawRect(irSrc, 0, w - irSrc, irSrc, vignettePaint);
		vignettePaint.setShader(new LinearGradient(0, w, 0, w - irSrc, color2, color1, Shader.TileMode.CLAMP));
		cv.drawRect(irSrc, w - irSrc, w - irSrc, w, vignettePaint);
		vignettePaint.setShader(new LinearGradient(0, 0, irSrc, 0, color2, color1, Shader.TileMode.CLAMP));
		cv.drawRect(0, irSrc, irSrc, w - irSrc, vignettePaint);
		vignettePaint.setShader(new LinearGradient(w, 0, w - irSrc, 0, color2, color1, Shader.TileMode.CLAMP));
		cv.drawRect(w - irSrc, irSrc, w, w - irSrc, vignettePaint);
		
		//. draw radial gradient
		vignettePaint.setShader(new RadialGradient(irSrc, irSrc, irSrc, color1, color2, Shader.TileMode.CLAMP));
		// Each wedge has radius 2*irSrc, which is more than the corner square's diagonal of about
		// 1.41*irSrc, so it covers the whole square. With CLAMP, anything beyond irSrc from the
		// inner corner point stays color2.
		cv.drawArc(new RectF(-irSrc, -irSrc, irSrc * 3, irSrc * 3), 180f, 90f, true, vignettePaint); // top left
		vignettePaint.setShader(new RadialGradient(irSrc, w - irSrc, irSrc, color1, color2, Shader.TileMode.CLAMP));
		cv.drawArc(new RectF(-irSrc, w - irSrc * 3, irSrc * 3, w + irSrc), 90f, 90f, true, vignettePaint); // bottom left
		vignettePaint.setShader(new RadialGradient(w - irSrc, irSrc, irSrc, color1, color2, Shader.TileMode.CLAMP));
		cv.drawArc(new RectF(w - irSrc * 3, -irSrc, w + irSrc, irSrc * 3), 270f, 90f, true, vignettePaint); // top right
		vignettePaint.setShader(new RadialGradient(w - irSrc, w - irSrc, irSrc, color1, color2, Shader.TileMode.CLAMP));
		cv.drawArc(new RectF(w - irSrc * 3, w - irSrc * 3, w + irSrc, w + irSrc), 0f, 90f, true, vignettePaint); // bottom right
		// The shader is cleared so the shared paint holds no gradient into the next call.
		vignettePaint.setShader(null);
		
		cv.restore();
	}
	
	@Override
	public int getFlags() {
		return 2049;
	}
}
