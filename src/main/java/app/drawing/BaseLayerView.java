package app.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

import app.res.LocaleManager;

/**
 * Host of PhotoItems that snaps a moved or resized item to guides: the edges and centre lines
 * (the kinds setGuides names) of the canvas and of the other visible items. While a gesture snaps, the guides it hit are
 * drawn by drawCanvasFrame; clearTouchState drops them when the finger lifts.
 * Subclasses list the guide rects: scaleLayers for a moved item, scaleLayersAt for a dragged
 * point; each rect goes through scaleInBounds / scaleInBoundsAt.
 */
public abstract class BaseLayerView {

	private final Context context;
	private final float snapDistance;
	private boolean snapping = true;
	// the kinds of line a moved item snaps to and shows: edges, centres
	private boolean edgeGuides = true;
	private boolean centerGuides = true;
	private boolean attached = true;

	// candidate offsets of the current snap pass
	private float threshold;
	private float bestDx, bestDy;
	private float guideX, guideY;
	private boolean hasX, hasY;
	private final ArrayList<float[]> guides = new ArrayList<>();

	private final Paint guidePaint = new Paint();

	public BaseLayerView(Context context) {
		this.context = context;
		this.snapDistance = LocaleManager.dpToPx(context, 8);
		guidePaint.setAntiAlias(true);
		guidePaint.setStyle(Paint.Style.STROKE);
		guidePaint.setColor(0xff00b0ff);
		guidePaint.setStrokeWidth(Math.max(1, LocaleManager.dpToPx(context, 1)));
		float dash = LocaleManager.dpToPx(context, 4);
		guidePaint.setPathEffect(new DashPathEffect(new float[] {dash, dash}, 0));
	}

	protected Context getContext() {
		return context;
	}

	public boolean isSnapping() {
		return snapping;
	}

	public void setSnapping(boolean snapping) {
		this.snapping = snapping;
		if (!snapping) guides.clear();
	}

	/**
	 * The page's alignment guides: "edge," and / or "center,". Only the checked kinds of line snap
	 * and show; with neither, nothing snaps.
	 */
	public void setGuides(String kinds) {
		edgeGuides = kinds != null && kinds.contains("edge");
		centerGuides = kinds != null && kinds.contains("center");
		setSnapping(edgeGuides || centerGuides);
	}

	/** Whether the view shows live snapping while something is dragged (the host is on screen). */
	public boolean isAttached() {
		return attached && snapping;
	}

	public void setAttached(boolean attached) {
		this.attached = attached;
	}

	/** Collects the guides for item (its rotated bounds against each other rect). */
	protected abstract void scaleLayers(PhotoItem item, float scale);

	/** Collects the guides for a point of item. */
	protected abstract void scaleLayersAt(PhotoItem item, PointF point, float scale);

	private void beginPass(float scale) {
		threshold = snapDistance / (scale > 0 ? scale : 1f);
		bestDx = bestDy = 0;
		hasX = hasY = false;
	}

	/**
	 * Tests a moving rect against a guide rect: each of its left / centre / right against each of
	 * the guide's, and the same for top / centre / bottom. The closest within reach wins per axis.
	 */
	protected void scaleInBounds(RectF moving, RectF guide, float scale) {
		float[] mx = {moving.left, moving.centerX(), moving.right};
		float[] gx = {guide.left, guide.centerX(), guide.right};
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				if (isGuide(i) && isGuide(j)) offerX(gx[j] - mx[i], gx[j]);
			}
		}
		float[] my = {moving.top, moving.centerY(), moving.bottom};
		float[] gy = {guide.top, guide.centerY(), guide.bottom};
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				if (isGuide(i) && isGuide(j)) offerY(gy[j] - my[i], gy[j]);
			}
		}
	}

	/** Line 1 of left / centre / right (or top / centre / bottom) is a centre, 0 and 2 edges. */
	private boolean isGuide(int line) {
		return line == 1 ? centerGuides : edgeGuides;
	}

	/** Tests a point against a guide rect's edges and centre lines. */
	protected void scaleInBoundsAt(float x, float y, RectF guide, float scale) {
		if (edgeGuides) {
			offerX(guide.left - x, guide.left);
			offerX(guide.right - x, guide.right);
			offerY(guide.top - y, guide.top);
			offerY(guide.bottom - y, guide.bottom);
		}
		if (centerGuides) {
			offerX(guide.centerX() - x, guide.centerX());
			offerY(guide.centerY() - y, guide.centerY());
		}
	}

	private void offerX(float d, float at) {
		if (Math.abs(d) < threshold && (!hasX || Math.abs(d) < Math.abs(bestDx))) {
			bestDx = d;
			guideX = at;
			hasX = true;
		}
	}

	private void offerY(float d, float at) {
		if (Math.abs(d) < threshold && (!hasY || Math.abs(d) < Math.abs(bestDy))) {
			bestDy = d;
			guideY = at;
			hasY = true;
		}
	}

	private void recordGuides() {
		guides.clear();
		if (hasX) guides.add(new float[] {0, guideX});
		if (hasY) guides.add(new float[] {1, guideY});
	}

	/**
	 * Moves item so its rotated bounds line up with the nearest guide within the snap distance.
	 * The applied offset goes to outOffset when given. Returns whether anything snapped.
	 */
	public boolean snapItem(PhotoItem item, float scale, PointF outOffset) {
		if (!snapping) return false;
		beginPass(scale);
		scaleLayers(item, scale);
		recordGuides();
		float dx = hasX ? bestDx : 0, dy = hasY ? bestDy : 0;
		if (dx != 0 || dy != 0) item.offsetBounds(dx, dy);
		if (outOffset != null) outOffset.set(dx, dy);
		return hasX || hasY;
	}

	/** Moves point onto the nearest guide of each axis; true when it moved. */
	public boolean snapPoint(PhotoItem item, float scale, PointF point) {
		if (!snapping) return false;
		beginPass(scale);
		scaleLayersAt(item, point, scale);
		recordGuides();
		if (!hasX && !hasY) return false;
		if (hasX) point.x += bestDx;
		if (hasY) point.y += bestDy;
		return true;
	}

	/** A snapping drag of item (or the multi-selection box) moved it. */
	public void notifyScaled(PhotoItem item, float scale, PointF outOffset) {
		snapItem(item, scale, outOffset);
	}

	/** A resize snapped; which sides kept their size since the snap. */
	public void onItemResized(PhotoItem item, boolean widthKept, boolean heightKept) {
	}

	public void clearTouchState() {
		guides.clear();
	}

	/** The guide lines of the current snap, across the visible canvas (scaled, offset by left/top). */
	public void drawCanvasFrame(Canvas canvas, float scale, float left, float top) {
		if (guides.isEmpty()) return;
		float w = canvas.getWidth(), h = canvas.getHeight();
		for (float[] g : guides) {
			if (g[0] == 0) {
				float x = (g[1] + left) * scale;
				canvas.drawLine(x, 0, x, h, guidePaint);
			} else {
				float y = (g[1] + top) * scale;
				canvas.drawLine(0, y, w, y, guidePaint);
			}
		}
	}
}
