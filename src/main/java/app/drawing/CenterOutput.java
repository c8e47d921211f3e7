package app.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * On-photo handle of a filter with a movable centre point (fish eye). The centre is kept as
 * fractions of the image (0..1); the host lays the item out over the image with onLayout, and
 * dragging anywhere moves the centre by the finger's movement.
 */
public class CenterOutput extends FilterHandleItem {

	private float centerX = 0.5f, centerY = 0.5f;
	private float dragOffsetX, dragOffsetY;
	private final RectF area = new RectF();
	private final Path crossPath = new Path();

	public CenterOutput(Context context) {
		super(context);
		setShowOutline(false);
		setHandleCodes(new int[0]);
		setRotatable(false);
	}

	@Override
	public PhotoItem createCopy(Context context) {
		CenterOutput item = new CenterOutput(context);
		item.copyFrom(this);
		item.centerX = centerX;
		item.centerY = centerY;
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

	@Override
	protected void drawOverlay(Canvas canvas, float scale) {
		getSortedBounds(area);
		float x = (area.left + centerX * area.width()) * scale;
		float y = (area.top + centerY * area.height()) * scale;
		float k = scaleKnobRadius(1f) * 3;
		crossPath.reset();
		crossPath.moveTo(x - k, y);
		crossPath.lineTo(x + k, y);
		crossPath.moveTo(x, y - k);
		crossPath.lineTo(x, y + k);
		drawBoundPath(canvas, crossPath);
		drawKnob(canvas, x, y);
	}

	@Override
	protected boolean acceptsDrag(float ratio, float x, float y, int flags) {
		getSortedBounds(area);
		dragOffsetX = area.left + centerX * area.width() - x;
		dragOffsetY = area.top + centerY * area.height() - y;
		return true;
	}

	@Override
	protected int hitHandle(float ratio, float x, float y) {
		getSortedBounds(area);
		setCenter((x + dragOffsetX - area.left) / Math.max(area.width(), 1f),
				(y + dragOffsetY - area.top) / Math.max(area.height(), 1f));
		return 1;
	}
}
