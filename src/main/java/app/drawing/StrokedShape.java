/*
 * Base for line shapes whose subclasses supply the outline through buildPath. It replaces
 * ShapeLayer's fill and stroke drawing with a single paint that strokes the outline in the stroke
 * colours at strokeWidth, filling closed parts only when filled is set. Fill colours and hardness
 * are not used here. Layout gives the bounds zero height, and the aspect ratio of 4 sizes new
 * lines and the fit command.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * A line shape: its bounds have zero height and the outline runs along them, stroked
 * strokeWidth (1..200) pixels wide in the stroke colours. Closed parts of the outline (such as
 * arrow heads) are filled when filled is set.
 */
public abstract class StrokedShape extends MenuOverlayView {

	private int strokeWidth = 8;
	private boolean filled = true;
	private final Paint linePaint = new Paint();
	private final Path linePath = new Path();
	private final RectF lineRect = new RectF();

	public StrokedShape(Context context) {
		super(context);
		linePaint.setAntiAlias(true);
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(int width) {
		strokeWidth = Math.min(Math.max(width, 1), 200);
	}

	public boolean isFilled() {
		return filled;
	}

	public void setFilled(boolean filled) {
		this.filled = filled;
	}

	@Override
	public float getAspectRatio() {
		return 4f;
	}

	@Override
	public boolean hasFill() {
		return false;
	}

	@Override
	public boolean hasCorners() {
		return false;
	}

	/** A line lies along the middle of the area, with no height. */
	@Override
	public void onLayout(int left, int top, int right, int bottom) {
		// Both edges take the area's vertical middle, so getHeight is zero and buildPath receives
		// a zero-height rect.
		float cy = (top + bottom) / 2f;
		setBounds(left, cy, right, cy);
	}

	@Override
	protected void drawSelf(Canvas canvas, boolean flipWidth, boolean flipHeight) {
		linePath.reset();
		lineRect.set(0, 0, getWidth(), getHeight());
		buildPath(linePath, lineRect);
		flipPath(linePath, getWidth(), getHeight());
		int alpha = getAlpha() * getShapeAlpha() / 255;
		linePaint.reset();
		linePaint.setAntiAlias(true);
		// FILL_AND_STROKE adds the inside of closed subpaths such as an arrow head. On an open
		// straight segment it adds nothing.
		linePaint.setStyle(filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
		linePaint.setStrokeWidth(strokeWidth);
		linePaint.setStrokeCap(isStrokeRound() ? Paint.Cap.ROUND : Paint.Cap.SQUARE);
		linePaint.setStrokeJoin(isStrokeRound() ? Paint.Join.ROUND : Paint.Join.MITER);
		// The shadow pass draws the same path first, so the line lies over its shadow. The mask
		// filter is cleared afterwards in case beginShadow set one, which keeps the main stroke
		// sharp.
		if (hasShadow() && canShadow()) {
			beginShadow(canvas, linePaint, getWidth(), alpha);
			canvas.drawPath(linePath, linePaint);
			canvas.restore();
			linePaint.setMaskFilter(null);
		}
		// The gradient box starts half a stroke above the line so the colours spread across the
		// stroke's thickness. It is kept at least one pixel wide so a zero-length line still gets
		// a box.
		linePaint.setShader(getStrokeColors().createShader(0, -strokeWidth / 2f, Math.max(getWidth(), 1), strokeWidth, getStrokeColors().getAngle()));
		linePaint.setAlpha(alpha);
		getBlendMode().applyTo(linePaint);
		canvas.drawPath(linePath, linePaint);
	}

	@Override
	public void copyFrom(ShapeLayer src) {
		super.copyFrom(src);
		if (src instanceof StrokedShape) {
			strokeWidth = ((StrokedShape) src).strokeWidth;
			filled = ((StrokedShape) src).filled;
		}
	}

	@Override
	protected void writeState(PrefStore ps) {
		super.writeState(ps);
		ps.putInt("strokeWidth", strokeWidth);
		ps.putBoolean("filled", filled);
	}

	@Override
	protected void readStateFields(PrefStore ps) {
		super.readStateFields(ps);
		// Reading through the setter clamps a stored width outside 1..200.
		setStrokeWidth(ps.getInt("strokeWidth", strokeWidth));
		filled = ps.getBoolean("filled", filled);
	}

	@Override
	protected boolean hasStateChanged(PrefStore ps) {
		return super.hasStateChanged(ps) || strokeWidth != ps.getInt("strokeWidth", strokeWidth)
				|| filled != ps.getBoolean("filled", filled);
	}
}
