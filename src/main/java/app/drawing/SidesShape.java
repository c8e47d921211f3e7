/*
 * Builds a zigzag outline of an odd number of straight segments across the bounds, either stroked
 * as a line or filled as a closed band. ShapeLayer's stroke thickness follows strokeWidth while
 * unfilled and is zero while filled, and setFilled and setStrokeWidth keep the two in step.
 * readStateFields restores the fields directly, so thickness and fill come from ShapeLayer's own
 * saved values.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Zigzag: sides straight segments (odd, 3..31) alternating between the top and bottom edge of
 * the bounds, stroked strokeWidth pixels wide; filled closes it along the bottom edge.
 */
public class SidesShape extends MenuOverlayView {

	private int sides = 5;
	private int strokeWidth = 8;
	private boolean filled = false;

	public SidesShape(Context context) {
		super(context);
	}

	@Override
	public PhotoItem createCopy(Context context) {
		SidesShape shape = new SidesShape(context);
		shape.copyFrom(this);
		return shape;
	}

	@Override
	public String getTypeName() {
		return "ZigZag";
	}

	@Override
	public float getAspectRatio() {
		return 2f;
	}

	public int getSides() {
		return sides;
	}

	/** Rounded up to odd, within 3..31. */
	public void setSides(int sides) {
		// Clamps before rounding up to odd: 1 becomes 3, 4 becomes 5, and 40 becomes 31.
		sides = Math.min(Math.max(sides, 3), 31);
		this.sides = (sides % 2 == 0) ? sides + 1 : sides;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(int width) {
		strokeWidth = Math.min(Math.max(width, 1), 200);
		setStrokeThickness(filled ? 0 : strokeWidth);
	}

	public boolean isFilled() {
		return filled;
	}

	public void setFilled(boolean filled) {
		this.filled = filled;
		setFillEnabled(filled);
		setStrokeThickness(filled ? 0 : strokeWidth);
	}

	/** Width of one segment, in pixels. */
	public int getShapeSize() {
		// For example, a zigzag 100 pixels wide with 5 sides gives segments of 20.
		return Math.round(getWidth() / sides);
	}

	@Override
	protected void buildPath(Path path, RectF bounds) {
		// The path starts at bottom-left and odd points go to the top, so with an odd count it
		// ends at top-right. With width 100 and 5 sides the points are (20,top), (40,bottom),
		// (60,top), (80,bottom) and (100,top).
		float step = bounds.width() / sides;
		path.moveTo(bounds.left, bounds.bottom);
		for (int i = 1; i <= sides; i++) {
			path.lineTo(bounds.left + step * i, (i % 2 == 1) ? bounds.top : bounds.bottom);
		}
		if (filled) {
			// When filled, the path drops from top-right to the bottom-right corner and then
			// closes along the bottom edge back to the start.
			path.lineTo(bounds.right, bounds.bottom);
			path.close();
		}
	}

	@Override
	public void copyFrom(ShapeLayer src) {
		super.copyFrom(src);
		if (src instanceof SidesShape) {
			sides = ((SidesShape) src).sides;
			strokeWidth = ((SidesShape) src).strokeWidth;
			filled = ((SidesShape) src).filled;
		}
	}

	@Override
	protected void writeState(PrefStore ps) {
		super.writeState(ps);
		ps.putInt("sides", sides);
		ps.putInt("strokeWidth", strokeWidth);
		ps.putBoolean("filled", filled);
	}

	@Override
	protected void readStateFields(PrefStore ps) {
		super.readStateFields(ps);
		setSides(ps.getInt("sides", sides));
		strokeWidth = Math.min(Math.max(ps.getInt("strokeWidth", strokeWidth), 1), 200);
		filled = ps.getBoolean("filled", filled);
	}

	@Override
	protected boolean hasStateChanged(PrefStore ps) {
		return super.hasStateChanged(ps) || sides != ps.getInt("sides", sides)
				|| strokeWidth != ps.getInt("strokeWidth", strokeWidth) || filled != ps.getBoolean("filled", filled);
	}
}
