/*
 * Gives an image a centre-and-radius overlay. drawOverlay draws the ring, with knobs at the centre
 * and on its right edge. acceptsDrag decides at touch-down whether the gesture moves the centre or
 * resizes the ring, and hitHandle applies each move in that mode until onDragEnd clears it. Centre
 * and radius are stored as fractions and converted through the item's sorted bounds on every call.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;

/**
 * On-photo handle of a filter with a centre and a radius (zoom blur). The centre is kept as
 * fractions of the image (0..1) and the radius as a fraction of its shorter side. The host lays
 * the item out over the image with onLayout; dragging the centre knob moves it, dragging the
 * ring changes the radius within the limits.
 */
public class RadialItem extends FilterHandleItem {

	private float centerX = 0.5f, centerY = 0.5f;
	private float radius = 0.25f;
	private float minRadius = 0f, maxRadius = 1f;
	private int dragMode = 0; // 1 move centre, 2 radius
	private float dragOffsetX, dragOffsetY, dragOffsetR;
	private final Path ringPath = new Path();

	public RadialItem(Context context) {
		super(context);
		setShowOutline(false);
		setHandleCodes(new int[0]);
		setRotatable(false);
	}

	@Override
	public PhotoItem createCopy(Context context) {
		RadialItem item = new RadialItem(context);
		item.copyFrom(this);
		item.centerX = centerX;
		item.centerY = centerY;
		item.radius = radius;
		item.minRadius = minRadius;
		item.maxRadius = maxRadius;
		return item;
	}

	public void setCenter(float x, float y) {
		centerX = Math.min(Math.max(x, 0f), 1f);
		centerY = Math.min(Math.max(y, 0f), 1f);
	}

	@Override
	public float getCenterX() {
		return centerX;
	}

	@Override
	public float getCenterY() {
		return centerY;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float r) {
		radius = Math.min(Math.max(r, minRadius), maxRadius);
	}

	public void setLimits(float min, float max) {
		minRadius = min;
		// A max below min is raised to min, and the current radius is re-clamped into the new
		// range.
		maxRadius = Math.max(min, max);
		setRadius(radius);
	}

	private float side() {
		// The floor of 1 keeps the radius fraction finite for an empty item.
		return Math.max(Math.min(getWidth(), getHeight()), 1f);
	}

	private float left() {
		return getSortedBounds(new android.graphics.RectF()).left;
	}

	private float top() {
		return getSortedBounds(new android.graphics.RectF()).top;
	}

	@Override
	protected void drawOverlay(Canvas canvas, float scale) {
		float x = (left() + centerX * getWidth()) * scale;
		float y = (top() + centerY * getHeight()) * scale;
		float r = radius * side() * scale;
		ringPath.reset();
		ringPath.addCircle(x, y, r, Path.Direction.CW);
		drawBoundPath(canvas, ringPath);
		drawKnob(canvas, x, y);
		drawKnob(canvas, x + r, y);
	}

	@Override
	protected boolean acceptsDrag(float ratio, float x, float y, int flags) {
		float k = scaleKnobRadius(ratio);
		float cx = left() + centerX * getWidth();
		float cy = top() + centerY * getHeight();
		float r = radius * side();
		float dx = x - cx, dy = y - cy;
		float d = (float) Math.sqrt(dx * dx + dy * dy);
		// Example: centre (200, 150), a radius of 75 pixels and a knob reach of 20. A touch at
		// (270, 150) is 70 away, within 20 of the ring and not within 20 of the centre, so it
		// resizes with dragOffsetR 5. Touches near the centre always move it.
		if (Math.abs(d - r) < k && d >= k) {
			dragMode = 2;
			dragOffsetR = r - d;
		} else {
			dragMode = 1;
			dragOffsetX = cx - x;
			dragOffsetY = cy - y;
		}
		return true;
	}

	@Override
	protected int hitHandle(float ratio, float x, float y) {
		float w = Math.max(getWidth(), 1f), h = Math.max(getHeight(), 1f);
		if (dragMode == 1) {
			// The offsets stored at touch-down keep the grab point's distance from the centre, so
			// the centre does not jump to the finger.
			setCenter((x + dragOffsetX - left()) / w, (y + dragOffsetY - top()) / h);
			return 1;
		}
		if (dragMode == 2) {
			float cx = left() + centerX * w, cy = top() + centerY * h;
			float d = (float) Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy));
			// Continuing the example, a finger 95 away on a 300-pixel shorter side sets the radius
			// to (95 + 5) / 300, about 0.33, before clamping to the limits.
			setRadius((d + dragOffsetR) / side());
			return 1;
		}
		// -1 when touch-down chose no drag mode.
		return -1;
	}

	@Override
	protected void onDragEnd() {
		dragMode = 0;
	}
}
