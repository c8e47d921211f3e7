/*
 * Draws a bevel: the rectangle that buildPath adds, then a white or black wash for brightness and
 * a gradient edge band for contrast on top of it. Both settings are kept in range by their
 * setters, carried over by copyFrom, and saved, loaded and compared in PrefStore under
 * "brightness" and "contrast".
 */
package app.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Bevel: a rectangle with a lit top-left and shaded bottom-right edge band over its fill.
 * brightness (-100..100) lightens or darkens the whole face; contrast (-100..100) sets how
 * strongly the edge band differs from the face (its width grows with it too).
 */
public class AdjustShape extends MenuOverlayView {

	private int brightness = 0;
	private int contrast = 50;
	private final Paint bevelPaint = new Paint();

	public AdjustShape(Context context) {
		super(context);
		bevelPaint.setAntiAlias(true);
	}

	@Override
	public PhotoItem createCopy(Context context) {
		AdjustShape shape = new AdjustShape(context);
		shape.copyFrom(this);
		return shape;
	}

	@Override
	public String getTypeName() {
		return "Bevel";
	}

	@Override
	public float getAspectRatio() {
		return 1.5f;
	}

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int value) {
		brightness = Math.min(Math.max(value, -100), 100);
	}

	public int getContrast() {
		return contrast;
	}

	public void setContrast(int value) {
		contrast = Math.min(Math.max(value, -100), 100);
	}

	@Override
	protected void buildPath(Path path, RectF bounds) {
		path.addRect(bounds, Path.Direction.CW);
	}

	@Override
	protected void drawSelf(Canvas canvas, boolean flipWidth, boolean flipHeight) {
		super.drawSelf(canvas, flipWidth, flipHeight);
		float w = getWidth(), h = getHeight();
		// Scales the item alpha by the shape alpha taken as a fraction of 255, so both fades apply
		// to the wash and the band.
		int alpha = getAlpha() * getShapeAlpha() / 255;
		if (brightness != 0) {
			bevelPaint.setShader(null);
			bevelPaint.setStyle(Paint.Style.FILL);
			bevelPaint.setColor(brightness > 0 ? Color.WHITE : Color.BLACK);
			// Full brightness reaches half the combined alpha: brightness 100 at alpha 255 gives a
			// white wash of alpha 127.
			bevelPaint.setAlpha(Math.abs(brightness) * alpha / 200);
			canvas.drawRect(0, 0, w, h, bevelPaint);
		}
		if (contrast != 0) {
			// Band width is 5% of the shorter side plus 0.1% per contrast step: a 300x200 bevel at
			// contrast 50 gets 200 * 0.10 = 20 px.
			float band = Math.min(w, h) * (0.05f + Math.abs(contrast) / 1000f);
			int strength = Math.abs(contrast) * alpha / 100;
			int light = Color.argb(strength, 255, 255, 255), dark = Color.argb(strength, 0, 0, 0);
			// Negative contrast swaps the colours, so the top-left edge turns dark and the
			// bottom-right light.
			if (contrast < 0) {
				int t = light;
				light = dark;
				dark = t;
			}
			bevelPaint.setStyle(Paint.Style.STROKE);
			bevelPaint.setStrokeWidth(band);
			bevelPaint.setShader(new LinearGradient(0, 0, w, h, light, dark, Shader.TileMode.CLAMP));
			// The rect is inset by half the stroke width, so the whole band lies inside the bounds
			// rather than half outside them.
			canvas.drawRect(band / 2f, band / 2f, w - band / 2f, h - band / 2f, bevelPaint);
			bevelPaint.setShader(null);
		}
	}

	@Override
	public void copyFrom(ShapeLayer src) {
		super.copyFrom(src);
		if (src instanceof AdjustShape) {
			brightness = ((AdjustShape) src).brightness;
			contrast = ((AdjustShape) src).contrast;
		}
	}

	@Override
	protected void writeState(PrefStore ps) {
		super.writeState(ps);
		ps.putInt("brightness", brightness);
		ps.putInt("contrast", contrast);
	}

	@Override
	protected void readStateFields(PrefStore ps) {
		super.readStateFields(ps);
		// Goes through the setters so stored values are clamped; a missing key keeps the current
		// value.
		setBrightness(ps.getInt("brightness", brightness));
		setContrast(ps.getInt("contrast", contrast));
	}

	@Override
	protected boolean hasStateChanged(PrefStore ps) {
		return super.hasStateChanged(ps) || brightness != ps.getInt("brightness", brightness)
				|| contrast != ps.getInt("contrast", contrast);
	}
}
