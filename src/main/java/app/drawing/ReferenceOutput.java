package app.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * On-photo handle of a mirror filter: one axis line across the image at a position kept as a
 * fraction (0..1). vertical true gives a vertical line whose x is the position (mirror X);
 * false a horizontal line whose y is the position (mirror Y). Dragging moves the line.
 */
public class ReferenceOutput extends FilterHandleItem {

	private final boolean vertical;
	private float position = 0.5f;
	private float dragOffset;
	private final RectF area = new RectF();
	private final Path linePath = new Path();

	public ReferenceOutput(Context context, boolean vertical) {
		super(context);
		this.vertical = vertical;
		setShowOutline(false);
		setHandleCodes(new int[0]);
		setRotatable(false);
	}

	@Override
	public PhotoItem createCopy(Context context) {
		ReferenceOutput item = new ReferenceOutput(context, vertical);
		item.copyFrom(this);
		item.position = position;
		return item;
	}

	public float getPosition() {
		return position;
	}

	public void setPosition(float position) {
		this.position = Math.min(Math.max(position, 0f), 1f);
	}

	@Override
	protected void drawOverlay(Canvas canvas, float scale) {
		getSortedBounds(area);
		linePath.reset();
		float kx, ky;
		if (vertical) {
			kx = (area.left + position * area.width()) * scale;
			ky = area.centerY() * scale;
			linePath.moveTo(kx, area.top * scale);
			linePath.lineTo(kx, area.bottom * scale);
		} else {
			kx = area.centerX() * scale;
			ky = (area.top + position * area.height()) * scale;
			linePath.moveTo(area.left * scale, ky);
			linePath.lineTo(area.right * scale, ky);
		}
		drawBoundPath(canvas, linePath);
		drawKnob(canvas, kx, ky);
	}

	@Override
	protected boolean acceptsDrag(float ratio, float x, float y, int flags) {
		getSortedBounds(area);
		dragOffset = vertical ? area.left + position * area.width() - x : area.top + position * area.height() - y;
		return true;
	}

	@Override
	protected int hitHandle(float ratio, float x, float y) {
		getSortedBounds(area);
		if (vertical) {
			setPosition((x + dragOffset - area.left) / Math.max(area.width(), 1f));
		} else {
			setPosition((y + dragOffset - area.top) / Math.max(area.height(), 1f));
		}
		return 1;
	}
}
