/*
 * A view that draws a working copy of a text object scaled into its centre. On warp page mode 0 it
 * also overlays the warp's control points as a polyline of knobs. computeArea runs on every draw
 * and sets the area and scale that both drawing and touch use to map a point's value to a screen
 * position. Dragging a knob writes a new value, and refreshContent then re-renders the copy.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import app.res.LocaleManager;

/**
 * Preview of a text object's warp. It works on a copy of the text, so the warp edited here
 * (getWarp) reaches the object only when the dialog copies it back. On the control-point page
 * the curve's points are shown as knobs on the line and can be dragged up and down.
 */
public class TextEditorView extends View {

	private TextElement text;
	private final RectF area = new RectF();
	private final RectF itemBounds = new RectF();
	private final Paint knobPaint = new Paint();
	private final Paint linePaint = new Paint();
	private final float knobRadius;
	private int dragIndex = -1;
	private float scale = 1f;

	public TextEditorView(Context context) {
		super(context);
		knobRadius = LocaleManager.dpToPx(context, 10);
		knobPaint.setAntiAlias(true);
		knobPaint.setColor(0xff2196f3);
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(LocaleManager.dpToPx(context, 1));
		linePaint.setColor(0x802196f3);
	}

	/** Previews a copy of source, unrotated and without perspective. */
	public void setTextObject(TextElement source) {
		// Rotation and perspective are cleared so the preview shows only the warp, facing straight
		// on.
		text = (TextElement) source.createCopy(getContext());
		text.setRotation(0);
		text.getPerspective().reset();
		text.onAttach();
		postInvalidate();
	}

	public WarpSettings getWarp() {
		return text.getWarp();
	}

	public void resetWarp() {
		text.getWarp().reset();
		refreshContent();
	}

	/** Starts a new flat control-point curve of n points. */
	public void setNumberOfPoints(int n) {
		// A fresh zeroed array gives a flat line. Keeping at least 2 points prevents the knob
		// spacing i / (n - 1) from dividing by zero.
		text.getWarp().setPoints(new float[Math.max(n, 2)]);
		refreshContent();
	}

	public void refreshContent() {
		if (text != null) text.onUpdate();
		postInvalidate();
	}

	private void computeArea() {
		text.getSortedBounds(itemBounds);
		float pad = knobRadius * 2;
		float w = getWidth() - 2 * pad, h = getHeight() - 2 * pad;
		// Two knob radii are reserved on each side, and twice the item height is fitted so a point
		// at ±1 stays in view. For a 400x300 view with knob radius 20, 320x220 remain; a 160x50
		// item gives scale min(2, 2.2) = 2 and an area from 40,100 to 360,200.
		scale = Math.min(w / Math.max(itemBounds.width(), 1f), h / Math.max(itemBounds.height() * 2f, 1f));
		float dw = itemBounds.width() * scale, dh = itemBounds.height() * scale;
		area.set((getWidth() - dw) / 2f, (getHeight() - dh) / 2f, (getWidth() + dw) / 2f, (getHeight() + dh) / 2f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (text == null) return;
		computeArea();
		canvas.save();
		canvas.translate(area.left, area.top);
		canvas.scale(scale, scale);
		// Moves the item's top-left corner onto the area's top-left.
		canvas.translate(-itemBounds.left, -itemBounds.top);
		text.drawContent(canvas, true, false);
		canvas.restore();
		WarpSettings warp = text.getWarp();
		if (warp.getPageMode() == 0) {
			float[] pts = warp.getPoints();
			float lh = area.height();
			float lastX = 0, lastY = 0;
			for (int i = 0; i < pts.length; i++) {
				float x = area.left + area.width() * i / (pts.length - 1);
				float y = area.centerY() + pts[i] * lh;
				if (i > 0) canvas.drawLine(lastX, lastY, x, y, linePaint);
				canvas.drawCircle(x, y, knobRadius, knobPaint);
				lastX = x;
				lastY = y;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (text == null || text.getWarp().getPageMode() != 0) return false;
		float[] pts = text.getWarp().getPoints();
		// At least 1 so the drag division works before the first draw has sized the area.
		float lh = Math.max(area.height(), 1f);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				dragIndex = -1;
				for (int i = 0; i < pts.length; i++) {
					float x = area.left + area.width() * i / (pts.length - 1);
					float y = area.centerY() + pts[i] * lh;
					// The hit box reaches two knob radii each way, and the first point in index
					// order wins.
					if (Math.abs(event.getX() - x) < knobRadius * 2 && Math.abs(event.getY() - y) < knobRadius * 2) {
						dragIndex = i;
						break;
					}
				}
				return dragIndex >= 0;
			case MotionEvent.ACTION_MOVE:
				if (dragIndex < 0) return false;
				// The value is the offset from the centre line in area heights, clamped to -1..1.
				// With an area 100 high, a touch 150 below the centre gives 1.
				pts[dragIndex] = Math.min(Math.max((event.getY() - area.centerY()) / lh, -1f), 1f);
				refreshContent();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragIndex = -1;
				return true;
		}
		return false;
	}
}
