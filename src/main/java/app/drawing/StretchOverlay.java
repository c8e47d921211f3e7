package app.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * On-photo quad of a perspective filter: four corners in image pixels, numbered round its edge
 * 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left (as the filters read them), plus a
 * centre marker the filter places. Mode 0 starts on the image corners, mode 1 on a quad inset by
 * a quarter of the image. The host lays the item out over the image when it sets it (setAnchor,
 * then onLayout); dragging a corner knob moves that corner.
 */
public class StretchOverlay extends FilterHandleItem {

	private final int mode;
	private final PointF[] corners = new PointF[] {new PointF(), new PointF(), new PointF(), new PointF()};
	private final PointF center = new PointF();
	private boolean cornersSet = false;
	private int dragIndex = -1;
	private final PointF dragOffset = new PointF();
	private final RectF area = new RectF();
	private final Path quadPath = new Path();

	public StretchOverlay(Context context, int mode) {
		super(context);
		this.mode = mode;
		setShowOutline(false);
		setHandleCodes(new int[0]);
		setRotatable(false);
	}

	@Override
	public PhotoItem createCopy(Context context) {
		StretchOverlay item = new StretchOverlay(context, mode);
		item.copyFrom(this);
		item.setCorners(corners);
		item.center.set(center);
		return item;
	}

	/** Lays the item over the image (in image pixels); the first layout places the corners. */
	@Override
	public void onLayout(int left, int top, int right, int bottom) {
		super.onLayout(left, top, right, bottom);
		if (!cornersSet) {
			float iw = mode == 1 ? (right - left) / 4f : 0f;
			float ih = mode == 1 ? (bottom - top) / 4f : 0f;
			corners[0].set(left + iw, top + ih);
			corners[1].set(right - iw, top + ih);
			corners[2].set(right - iw, bottom - ih);
			corners[3].set(left + iw, bottom - ih);
			center.set((left + right) / 2f, (top + bottom) / 2f);
			cornersSet = true;
		}
	}

	public PointF[] getCorners() {
		return corners;
	}

	public void setCorners(PointF[] src) {
		for (int i = 0; i < 4 && i < src.length; i++) {
			corners[i].set(src[i]);
		}
		cornersSet = true;
	}

	public PointF getCenter() {
		return center;
	}

	public void setCenter(float x, float y) {
		center.set(x, y);
	}

	@Override
	protected void drawOverlay(Canvas canvas, float scale) {
		quadPath.reset();
		quadPath.moveTo(corners[0].x * scale, corners[0].y * scale);
		quadPath.lineTo(corners[1].x * scale, corners[1].y * scale);
		quadPath.lineTo(corners[2].x * scale, corners[2].y * scale);
		quadPath.lineTo(corners[3].x * scale, corners[3].y * scale);
		quadPath.close();
		float k = scaleKnobRadius(1f);
		float cx = center.x * scale, cy = center.y * scale;
		quadPath.moveTo(cx - k, cy);
		quadPath.lineTo(cx + k, cy);
		quadPath.moveTo(cx, cy - k);
		quadPath.lineTo(cx, cy + k);
		drawBoundPath(canvas, quadPath);
		for (PointF p : corners) {
			drawKnob(canvas, p.x * scale, p.y * scale);
		}
	}

	/** Takes the touch only on a corner knob; the nearest corner within reach wins. */
	@Override
	protected boolean acceptsDrag(float ratio, float x, float y, int flags) {
		float k = scaleKnobRadius(ratio) * 1.5f;
		dragIndex = -1;
		float best = Float.MAX_VALUE;
		for (int i = 0; i < 4; i++) {
			float dx = corners[i].x - x, dy = corners[i].y - y;
			float d = dx * dx + dy * dy;
			if (Math.abs(dx) < k && Math.abs(dy) < k && d < best) {
				best = d;
				dragIndex = i;
			}
		}
		if (dragIndex >= 0) {
			dragOffset.set(corners[dragIndex].x - x, corners[dragIndex].y - y);
		}
		return dragIndex >= 0;
	}

	@Override
	protected int hitHandle(float ratio, float x, float y) {
		if (dragIndex < 0) return 1;
		getSortedBounds(area);
		float nx = Math.min(Math.max(x + dragOffset.x, area.left), area.right);
		float ny = Math.min(Math.max(y + dragOffset.y, area.top), area.bottom);
		corners[dragIndex].set(nx, ny);
		return 1;
	}

	@Override
	protected void onDragEnd() {
		dragIndex = -1;
	}
}
