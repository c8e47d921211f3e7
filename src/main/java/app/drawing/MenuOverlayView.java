/*
 * Adds a menu knob to shape layers, drawn centred on the top edge of the sorted bounds and inset
 * by the knob radius, or on the bottom edge when isTopAligned returns false. Drag handling
 * hit-tests the knob and, on a hit, reports an "ObjectMenu" edit placed below the rotated bounds;
 * otherwise bit 2 of knobResult decides whether the drag is accepted.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * オブジェクトメニューを表示できるレイヤーの基底クラス。
 */
public abstract class MenuOverlayView extends ShapeLayer {

	/**
	 * Scratch objects reused on each call to avoid allocation.
	 */
	private final PointF tempPoint = new PointF();
	private final RectF bounds = new RectF();

	public MenuOverlayView(Context context) {
		super(context);
	}

	@Override
	protected boolean acceptsDrag(float invalidateScale,
		float dx, float dy, int knobResult)
	{
		getSortedBounds(bounds);
		// The touch is turned back by the rotation around the centre, so it can be compared with
		// the unrotated knob position.
		rotatePoint(dx, dy,
			bounds.centerX(), bounds.centerY(),
			-getRotation(), tempPoint);
		final float x = tempPoint.x;
		final float y = tempPoint.y;
		final float s = scaleKnobRadius(invalidateScale);
		dx = x - bounds.centerX();
		dy = y - (isTopAligned() ? bounds.top + s : bounds.bottom - s);

		// The hit area is a square of half-width s around the knob, and it counts only if bit 1 of
		// knobResult is set and the menu is enabled.
		if ((knobResult & 1) != 0 && isMenuEnabled() &&
			Math.abs(dx) < s && Math.abs(dy) < s)
		{
			getRotatedBounds(bounds);
			PointF start = getDragStart();
			PointF d = getPivotStart();
			float mx = start.x - d.x / invalidateScale;
			float my = start.y - d.y / invalidateScale;
			notifyEdit(
				(bounds.centerX() - mx) * invalidateScale,
				(bounds.bottom - my) * invalidateScale,
				"ObjectMenu");
			return true;
		}
		return (knobResult & 2) != 0;
	}

	@Override
	protected void drawOverlay(Canvas canvas, float scale) {
		if (!isMenuEnabled()) return;
		// Knob radius at scale 1, since bounds are scaled here by hand and the radius is not.
		float s = scaleKnobRadius(1f);
		float cx, cy;
		getSortedBounds(bounds);
		cx = bounds.centerX() * scale;
		cy = (isTopAligned() ?
			(bounds.top * scale + s) :
			(bounds.bottom * scale - s));
		drawMenuKnob(canvas, cx, cy);
	}

	/** The knob opens this shape's own options. */
	@Override
	public boolean hasExtraSettings() { return true; }

	/** 上端揃えを前提にするか */
	protected boolean isTopAligned() { return true; }
}
