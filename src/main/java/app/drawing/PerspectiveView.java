/*
 * Shows an object unrotated and fitted into the view, with a quad outline and a knob on each
 * corner of its perspective. Each onDraw runs layoutArea, which sets scale, area and the knob
 * positions in corners. onTouchEvent hit-tests those positions from the last draw, and moveCorner
 * turns screen-pixel drags into width and height fractions for the object's ObjectTransformer,
 * then invalidates so the next draw shows the change. moveKnob follows the same path for the knob
 * chosen with setMoveKnobIndex.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import app.res.LocaleManager;
import lib.image.bitmap.BitmapHolder;

/**
 * Preview for editing an object's four-corner perspective: the object (optionally over the
 * background image) fitted in the view, with a knob on each corner. Dragging a knob, or the
 * arrow pad (moveKnob) for the selected knob, moves that corner of the object's
 * ObjectTransformer.
 */
public class PerspectiveView extends View {

	private PhotoItem object;
	private BitmapHolder background;
	private boolean showBackground = false;
	/**
	 * -1 means no knob is selected for the arrow pad and none is highlighted.
	 */
	private int moveKnobIndex = -1;
	/**
	 * The corner being dragged by touch; -1 between gestures.
	 */
	private int dragIndex = -1;
	private float lastX, lastY;
	private float scale = 1f;
	private final RectF bounds = new RectF();
	private final RectF area = new RectF();
	/**
	 * Knob centres in view pixels, as four x,y pairs in corner order, filled by layoutArea on each
	 * draw.
	 */
	private final float[] corners = new float[8];
	private final Paint paint = new Paint();
	private final Paint knobPaint = new Paint();
	private final Path quad = new Path();
	private final float knobRadius;

	public PerspectiveView(Context context) {
		super(context);
		knobRadius = LocaleManager.dpToPx(context, 10);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		knobPaint.setAntiAlias(true);
		knobPaint.setStrokeWidth(LocaleManager.dpToPx(context, 1));
	}

	public void setObject(PhotoItem object) {
		this.object = object;
		postInvalidate();
	}

	public void setBackgroundBitmapHolder(BitmapHolder holder) {
		background = holder;
		postInvalidate();
	}

	public void setShowBackgroundImage(boolean show) {
		showBackground = show;
	}

	/** The knob the arrow pad moves: 0..3, or -1 for none. */
	public void setMoveKnobIndex(int index) {
		moveKnobIndex = index;
		postInvalidate();
	}

	/** Moves the selected knob one screen pixel per unit. */
	public void moveKnob(int dx, int dy) {
		if (object == null || moveKnobIndex < 0 || moveKnobIndex > 3) return;
		moveCorner(moveKnobIndex, dx, dy);
	}

	private void moveCorner(int index, float dx, float dy) {
		// Example: an object 200 wide drawn at scale 1.6 spans 320 pixels, so dx 16 moves the
		// corner by 0.05 of its width. The floor of 1 avoids dividing by zero.
		float w = Math.max(object.getWidth() * scale, 1f), h = Math.max(object.getHeight() * scale, 1f);
		object.getPerspective().moveCorner(index, dx / w, dy / h);
		postInvalidate();
	}

	private void layoutArea() {
		object.getSortedBounds(bounds);
		float pad = knobRadius * 2;
		// Example: a 600 by 400 view with 30-pixel knobs leaves 480 by 280. A 200 by 100 object is
		// fitted as 300 by 150, giving scale min(1.6, 1.87) = 1.6 and a centred 320 by 160 area.
		float w = getWidth() - 2 * pad, h = getHeight() - 2 * pad;
		// leave room for corners moved out of the box
		scale = Math.min(w / Math.max(bounds.width() * 1.5f, 1f), h / Math.max(bounds.height() * 1.5f, 1f));
		float dw = bounds.width() * scale, dh = bounds.height() * scale;
		area.set((getWidth() - dw) / 2f, (getHeight() - dh) / 2f, (getWidth() + dw) / 2f, (getHeight() + dh) / 2f);
		// The perspective is mapped in object-local coordinates from (0, 0), then scaled and
		// shifted onto area, so the knobs sit on the moved corners in view pixels.
		Matrix m = object.getPerspective().getMatrix(0, 0, object.getWidth(), object.getHeight());
		float[] src = {0, 0, object.getWidth(), 0, object.getWidth(), object.getHeight(), 0, object.getHeight()};
		m.mapPoints(corners, src);
		for (int i = 0; i < 8; i += 2) {
			corners[i] = area.left + corners[i] * scale;
			corners[i + 1] = area.top + corners[i + 1] * scale;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (object == null) return;
		layoutArea();
		canvas.save();
		canvas.translate(area.left, area.top);
		canvas.scale(scale, scale);
		if (showBackground && background != null && background.hasBitmap()) {
			canvas.save();
			// Shifting by the object's top-left lines up the part of the image under the object
			// with the area.
			canvas.translate(-bounds.left, -bounds.top);
			canvas.drawBitmap(background.getBitmap(), 0, 0, paint);
			canvas.restore();
		}
		float angle = object.getRotation();
		// Rotation is zeroed only for this draw and then put back, so the preview shows the object
		// unrotated and the object keeps its rotation.
		object.setRotation(0);
		canvas.translate(-bounds.left, -bounds.top);
		object.drawContent(canvas, true, false);
		object.setRotation(angle);
		canvas.restore();

		quad.reset();
		quad.moveTo(corners[0], corners[1]);
		for (int i = 2; i < 8; i += 2) quad.lineTo(corners[i], corners[i + 1]);
		quad.close();
		knobPaint.setStyle(Paint.Style.STROKE);
		knobPaint.setColor(0xff2196f3);
		canvas.drawPath(quad, knobPaint);
		for (int i = 0; i < 4; i++) {
			knobPaint.setStyle(Paint.Style.FILL);
			knobPaint.setColor(i == moveKnobIndex ? 0xffff9800 : 0xc02196f3);
			canvas.drawCircle(corners[i * 2], corners[i * 2 + 1], knobRadius, knobPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (object == null) return false;
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				dragIndex = -1;
				for (int i = 0; i < 4; i++) {
					// Each knob accepts a square reaching twice its radius each side of its
					// centre. Where squares overlap, the lowest corner index wins.
					if (Math.abs(x - corners[i * 2]) < knobRadius * 2 && Math.abs(y - corners[i * 2 + 1]) < knobRadius * 2) {
						dragIndex = i;
						break;
					}
				}
				lastX = x;
				lastY = y;
				// A miss returns false, so the gesture is not consumed.
				return dragIndex >= 0;
			case MotionEvent.ACTION_MOVE:
				if (dragIndex < 0) return false;
				moveCorner(dragIndex, x - lastX, y - lastY);
				// Storing the last point makes each move apply only the step since the previous
				// event.
				lastX = x;
				lastY = y;
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragIndex = -1;
				return true;
		}
		return false;
	}
}
