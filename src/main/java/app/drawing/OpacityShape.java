/*
 * Builds a ring outline for the shape layer: buildPath adds the outer oval and, when opacity is
 * above zero, a centred inner oval sized by that percent, and the even-odd fill leaves the inner
 * oval as a hole. The value is carried by copyFrom, saved under "hole" and read back through
 * setOpacity, so loaded values are clamped too.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Ring: an oval with a hole; opacity (0..95) is the hole's size in percent of the outer oval,
 * 0 giving a solid oval.
 */
public class OpacityShape extends MenuOverlayView {

	private int opacity = 50;
	private final RectF inner = new RectF();

	public OpacityShape(Context context) {
		super(context);
	}

	@Override
	public PhotoItem createCopy(Context context) {
		OpacityShape shape = new OpacityShape(context);
		shape.copyFrom(this);
		return shape;
	}

	@Override
	public String getTypeName() {
		return "Ring";
	}

	public int getOpacity() {
		return opacity;
	}

	public void setOpacity(int opacity) {
		// The cap at 95 keeps a band of the outer oval around the hole.
		this.opacity = Math.min(Math.max(opacity, 0), 95);
	}

	@Override
	protected void buildPath(Path path, RectF bounds) {
		// With even-odd filling, the overlap of the two ovals stays unfilled whatever direction
		// the inner oval runs.
		path.setFillType(Path.FillType.EVEN_ODD);
		path.addOval(bounds, Path.Direction.CW);
		if (opacity > 0) {
			// Example: 200 by 100 bounds at 50 give f 0.5, hw 50 and hh 25, so the hole is a 100
			// by 50 oval at the centre.
			float f = opacity / 100f;
			float hw = bounds.width() * f / 2f, hh = bounds.height() * f / 2f;
			inner.set(bounds.centerX() - hw, bounds.centerY() - hh, bounds.centerX() + hw, bounds.centerY() + hh);
			path.addOval(inner, Path.Direction.CCW);
		}
	}

	@Override
	public void copyFrom(ShapeLayer src) {
		super.copyFrom(src);
		if (src instanceof OpacityShape) opacity = ((OpacityShape) src).opacity;
	}

	@Override
	protected void writeState(PrefStore ps) {
		super.writeState(ps);
		ps.putInt("hole", opacity);
	}

	@Override
	protected void readStateFields(PrefStore ps) {
		super.readStateFields(ps);
		setOpacity(ps.getInt("hole", opacity));
	}

	@Override
	protected boolean hasStateChanged(PrefStore ps) {
		// A missing "hole" key defaults to the current value, so it counts as unchanged.
		return super.hasStateChanged(ps) || opacity != ps.getInt("hole", opacity);
	}
}
