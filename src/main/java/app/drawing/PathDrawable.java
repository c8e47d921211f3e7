/*
 * Draws a private copy of a path as a round-capped, round-joined black stroke, scaled from the
 * intrinsic width and height to whatever bounds the drawable gets. Tint list and tint mode are
 * resolved against the current state by applyTint into a porter duff color filter, which replaces
 * any filter set directly. Each draw call pushes the current alpha, color filter and a
 * scale-adjusted stroke width into the one shared paint.
 */
package app.drawing;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.res.LocaleManager;

/**
 * A drawable that strokes a single path scaled to its bounds, with tint
 * support.
 */
public class PathDrawable extends Drawable {

	// the path to draw
	private Path path;
	// intrinsic size in pixels
	private int width, height;
	// stroke width in pixels
	private float strokeWidth;
	// stroking paint
	private Paint paint;
	// alpha and tint state
	private int alpha = 255;
	private ColorStateList tint;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	private ColorFilter colorFilter;
	private boolean hasFilter;
	private int lastTintColor;
	private PorterDuff.Mode lastTintMode;

	public PathDrawable(Context context, Path source, int w, int h) {

		path = new Path();
		// addPath copies the segments, so later edits to the caller's path do not change this
		// drawable.
		path.addPath(source);
		width = w;
		height = h;
		// about 1.5 dp regardless of density
		strokeWidth = LocaleManager.dpToPx(context, 1) * 1.5f;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);
		paint.setColor(0xFF000000);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// The real width is set in draw on every call, because it depends on the bounds.
		paint.setStrokeWidth(0f);

	}

	@Override
	public int getIntrinsicWidth() { return width; }

	@Override
	public int getIntrinsicHeight() { return height; }

	@Override
	public int getOpacity() { return PixelFormat.TRANSLUCENT; }

	@Override
	public void draw(Canvas canvas) {

		Rect bound = getBounds();
		// Empty bounds draw nothing, which also keeps a zero scale out of the stroke width
		// division.
		if (bound.width() <= 0 || bound.height() <= 0) { return; }
		int saveCount = canvas.save();
		canvas.translate(bound.left, bound.top);
		float sx = bound.width() / (float) width;
		float sy = bound.height() / (float) height;
		canvas.scale(sx, sy);
		// the path may be non-uniformly scaled, so the stroke compensates
		paint.setAlpha(alpha);
		paint.setColorFilter(colorFilter);
		// With width 24 and bounds 48 by 96, sx is 2 and sy is 4, so the stroke becomes
		// strokeWidth / 2. The thinner axis then shows exactly strokeWidth pixels and the other
		// axis shows more.
		paint.setStrokeWidth(strokeWidth / Math.min(sx, sy));
		canvas.drawPath(path, paint);
		canvas.restoreToCount(saveCount);

	}

	@Override
	public int getAlpha() { return alpha; }

	@Override
	public void setAlpha(int value) { alpha = value; }

	@Override
	public void setColorFilter(ColorFilter filter) { colorFilter = filter; }

	@Override
	public boolean isStateful() { return tint != null && tint.isStateful() || super.isStateful(); }

	@Override
	public boolean setState(int[] stateSet) {

		boolean changed = super.setState(stateSet);
		// applyTint sits first in the expression so it still runs when super already reported a
		// change.
		return applyTint(stateSet) || changed;

	}

	@Override
	public void setTint(int color) { setTintList(ColorStateList.valueOf(color)); }

	@Override
	public void setTintList(ColorStateList value) {

		tint = value;
		applyTint(getState());

	}

	@Override
	public void setTintMode(PorterDuff.Mode value) {

		tintMode = value;
		applyTint(getState());

	}

	// updates the tint color filter for a state, returns true when it changed
	private boolean applyTint(int[] state) {

		// Without a tint, any filter set earlier stays in place.
		if (tint == null || tintMode == null) { return false; }
		int color = tint.getColorForState(state, tint.getDefaultColor());
		PorterDuff.Mode mode = tintMode;
		// The cached color and mode mean a state change that resolves to the same tint reports no
		// change.
		if (!hasFilter || color != lastTintColor || mode != lastTintMode) {
			setColorFilter(color, mode);
			lastTintColor = color;
			lastTintMode = mode;
			hasFilter = true;
			return true;
		} else {
			return false;
		}

	}

}
