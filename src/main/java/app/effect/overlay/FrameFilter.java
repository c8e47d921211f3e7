/*
 * Frames the source image: it is scaled and centered in the destination over a rectangle of the
 * chosen padding color, and a hue-shifted wood frame drawable is drawn around it. The frame
 * drawable's own padding sets the border thickness, capped by the destination size. The margin is
 * derived from the Amount parameter. applyFilter returns the part of the destination that was
 * drawn on.
 */
package app.effect.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.guru.rummy.R;

import app.drawing.ColorMatrix;
import app.res.LocaleManager;
import app.filter.ColorParam;
import app.filter.HueParam;
import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.bitmap.BitmapUtils;

class FrameFilter extends ImageFilter {
	private final Drawable frameDrawable;
	private final int horizontalPadding, verticalPadding;
	/**
	 * Holds the drawable's padding; it stays all zeros when the drawable is missing or reports no
	 * padding.
	 */
	private final Rect padding;
	private final Paint paint;
	private final ColorMatrix colorMatrix;
	
	public FrameFilter(Context context, String key, String nameKey) {
		super(context, key, nameKey);
		
		addParam(new HueParam("Hue", LocaleManager.getString2(context, 434), 8)); // 0
		
		IntParam param = new IntParam("Amount", LocaleManager.getString2(context, 152), 0, 5000, 0); // 1
		// With the 10000 divisor, the stored value 0..5000 gives a margin of up to half the
		// shorter destination side.
		param.setDivisor(10000);
		addParam(param);
		
		addParam(new ColorParam("PaddingColor", LocaleManager.getString2(context, 135), 0xFFFFFFFF, 3)); // 2
		
		// create color adjuster
		colorMatrix = new ColorMatrix();
		
		paint = createPaint();
		
		// load frame
		frameDrawable = LocaleManager.loadDrawable(context, R.drawable.filter_frame_wood);
		if(frameDrawable != null) {
			frameDrawable.setFilterBitmap(true);
			
			padding = new Rect();
			if(!frameDrawable.getPadding(padding)) {
				padding.set(0, 0, 0, 0);
			}
			horizontalPadding = padding.left + padding.right;
			verticalPadding = padding.top + padding.bottom;
		} else {
			padding = new Rect();
			// Using ones rather than zeros keeps the wr and hr divisions in applyFilter finite.
			horizontalPadding = verticalPadding = 1;
		}
	}
	
	@Override
	public Rect applyFilter(Bitmap src, Bitmap dst, boolean isPreview) {
		int hue = ((HueParam)getParam(0)).getValue();
		int amount = ((IntParam)getParam(1)).getIntValue();
		int paddingColor = ((ColorParam)getParam(2)).getValue();
		
		int w = src.getWidth();
		int h = src.getHeight();
		int w2 = dst.getWidth();
		int h2 = dst.getHeight();
		
		// Example: a 1000x800 destination, Amount 500 and drawable padding 20 on each side give
		// max=80, margin=40, padding=min(80,40)=40, and wr=hr=2.
		int max = Math.max(8, Math.min(w2, h2) / 10);
		int margin = Math.min(w2, h2) * amount / 10000;
		int padding = Math.min(max, Math.min(horizontalPadding, verticalPadding));
		float wr = padding * 2f / horizontalPadding;
		float hr = padding * 2f / verticalPadding;
		
		// caculate destination rect
		float tw = w + margin * 2 + padding * 2;
		float th = h + margin * 2 + padding * 2;
		// Continuing the example with a 600x400 source: tw=760 and th=560, so
		// ratio=min(1.316,1.428)=1.316, dw=1000, dh=736, dx=0 and dy=32.
		float ratio = Math.min(w2 / tw, h2 / th);
		int dw = Math.max((int)(tw * ratio), 1);
		int dh = Math.max((int)(th * ratio), 1);
		int dx = (w2 - dw) / 2;
		int dy = (h2 - dh) / 2;
		
		Canvas cv = new Canvas(dst);
		cv.drawColor(0, PorterDuff.Mode.CLEAR); // need to clean
		
		cv.translate(dx, dy);
		// The ratio scale covers only the background and the bitmap; the frame is drawn after
		// restore, with just the translate still applied.
		cv.save();
		cv.scale(ratio, ratio, 0, 0); // apply ratio
		
		float brl = this.padding.left * wr;
		float brt = this.padding.top * hr;
		
		// draw background
		paint.setColor(paddingColor);
		cv.drawRect(brl, brt, w + brl + margin * 2, h + brt + margin * 2, paint);
		// The paint is set back to opaque white so that the padding color's alpha does not fade
		// the bitmap drawn with the same paint.
		paint.setColor(0xFFFFFFFF);
		
		// draw bitmap
		BitmapUtils.drawBitmap(cv, src, brl + margin, brt + margin, paint, false);
		cv.restore();
		
		// draw frame
		cv.scale(wr, hr);
		if(frameDrawable != null) {
			colorMatrix.reset();
			// At the default hue of 8 this value is 0.
			colorMatrix.setValue(6, hue - 8);
			frameDrawable.setColorFilter(colorMatrix.getColorFilter());
			// The bounds are divided by wr and hr because the canvas is scaled by them, so the
			// frame ends up exactly dw by dh pixels.
			frameDrawable.setBounds(0, 0, (int)(dw / wr), (int)(dh / hr));
			frameDrawable.draw(cv);
		}
		
		// reset canvas
		BitmapUtils.releaseCanvas(cv);
		
		return new Rect(dx, dy, dx + dw, dy + dh);
	}
	
	@Override
	public void reset() {
		colorMatrix.reset();
	}
	
	@Override
	public int getFlags() {
		return 2049;
	}
}
