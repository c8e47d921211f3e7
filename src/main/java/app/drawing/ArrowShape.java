/*
 * Builds an arrow's outline as one Path: the horizontal centre line of the bounds plus up to two
 * triangular heads. addHead draws each head, buildDefaultPath gives a preview with a fixed head,
 * and the two sizes are clamped, copied, and saved or compared in PrefStore like the other shape
 * settings.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * A straight line along its bounds with an arrow head at the end (arrowSize) and optionally at
 * the start (startArrowSize). Sizes are percent (0..100) of the line length, at most a quarter
 * of it; 0 draws no head. The head is a closed triangle, filled when filled is set.
 */
public class ArrowShape extends StrokedShape {

	private int arrowSize = 50;
	private int startArrowSize = 0;

	public ArrowShape(Context context) {
		super(context);
	}

	@Override
	public PhotoItem createCopy(Context context) {
		ArrowShape shape = new ArrowShape(context);
		shape.copyFrom(this);
		return shape;
	}

	@Override
	public String getTypeName() {
		return "Arrow";
	}

	public int getArrowSize() {
		return arrowSize;
	}

	public void setArrowSize(int size) {
		arrowSize = Math.min(Math.max(size, 0), 100);
	}

	public int getStartArrowSize() {
		return startArrowSize;
	}

	public void setStartArrowSize(int size) {
		startArrowSize = Math.min(Math.max(size, 0), 100);
	}

	@Override
	protected boolean isTopAligned() {
		return false;
	}

	@Override
	protected void buildPath(Path path, RectF bounds) {
		float y = bounds.centerY();
		float len = bounds.width();
		path.moveTo(bounds.left, y);
		path.lineTo(bounds.right, y);
		// Dividing by 400 makes 100 percent a quarter of the length: a 200 px line at size 50 gets
		// a 25 px head; dir -1 points the head's base back towards the start.
		addHead(path, bounds.right, y, -1, len * arrowSize / 400f);
		// The start head points the other way; its default of 0 makes addHead return at once, so
		// no start head is drawn.
		addHead(path, bounds.left, y, 1, len * startArrowSize / 400f);
	}

	private static void addHead(Path path, float x, float y, int dir, float size) {
		if (size <= 0) return;
		path.moveTo(x, y);
		// The head's base is 1.2 times its length wide, 0.6 on each side of the line.
		path.lineTo(x + dir * size, y - size * 0.6f);
		path.lineTo(x + dir * size, y + size * 0.6f);
		path.close();
	}

	@Override
	protected void buildDefaultPath(Path path, RectF bounds) {
		float y = bounds.centerY();
		// The default path ignores both size settings and always has a quarter-length head at the
		// end only.
		float size = bounds.width() / 4f;
		path.moveTo(bounds.left, y);
		path.lineTo(bounds.right, y);
		addHead(path, bounds.right, y, -1, size);
	}

	@Override
	public void copyFrom(ShapeLayer src) {
		super.copyFrom(src);
		if (src instanceof ArrowShape) {
			arrowSize = ((ArrowShape) src).arrowSize;
			startArrowSize = ((ArrowShape) src).startArrowSize;
		}
	}

	@Override
	protected void writeState(PrefStore ps) {
		super.writeState(ps);
		ps.putInt("arrowSize", arrowSize);
		ps.putInt("startArrowSize", startArrowSize);
	}

	@Override
	protected void readStateFields(PrefStore ps) {
		super.readStateFields(ps);
		// Clamped through the setters; missing keys keep the current sizes.
		setArrowSize(ps.getInt("arrowSize", arrowSize));
		setStartArrowSize(ps.getInt("startArrowSize", startArrowSize));
	}

	@Override
	protected boolean hasStateChanged(PrefStore ps) {
		return super.hasStateChanged(ps) || arrowSize != ps.getInt("arrowSize", arrowSize)
				|| startArrowSize != ps.getInt("startArrowSize", startArrowSize);
	}
}
