/*
 * Builds a rectangle outline for the shape layer whose corners may be rounded. buildPath derives
 * one radius from roundness and gives it to the corners set in flags, while buildDefaultPath
 * always gives the plain rectangle. Both values travel through copyFrom and are saved under
 * "round" and "roundFlags". They are read back through the setters, so loaded values are clamped
 * and masked.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Rectangle with rounded corners: roundness (0..100) is the corner radius in percent of half
 * the shorter side, and flags picks the corners that are rounded (1 top-left, 2 top-right,
 * 4 bottom-left, 8 bottom-right).
 */
public class PathShape2 extends MenuOverlayView {

	private int roundness = 0;
	private int flags = 15;
	/**
	 * Scratch radii reused by every rounded build; all eight entries are rewritten each time, so
	 * no old corner values carry over.
	 */
	private final float[] radii = new float[8];

	public PathShape2(Context context) {
		super(context);
	}

	@Override
	public PhotoItem createCopy(Context context) {
		PathShape2 shape = new PathShape2(context);
		shape.copyFrom(this);
		return shape;
	}

	@Override
	public String getTypeName() {
		return "Rectangle";
	}

	@Override
	public float getAspectRatio() {
		return 1.5f;
	}

	public int getRoundness() {
		return roundness;
	}

	public void setRoundness(int roundness) {
		this.roundness = Math.min(Math.max(roundness, 0), 100);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		// Only the low four bits are kept, so any value maps into the 0..15 corner mask.
		this.flags = flags & 15;
	}

	@Override
	protected void buildPath(Path path, RectF bounds) {
		// Example: 200 by 100 bounds at roundness 50 give r = 50 * 0.5 = 25. Roundness 0 gives r 0
		// and a sharp rectangle.
		float r = Math.min(bounds.width(), bounds.height()) / 2f * roundness / 100f;
		if (r <= 0) {
			path.addRect(bounds, Path.Direction.CW);
			return;
		}
		for (int i = 0; i < 4; i++) {
			// radii runs top-left, top-right, bottom-right, bottom-left. So i 2 tests 32 >> 2 = 8
			// and i 3 tests 32 >> 3 = 4, matching the class comment's bit for each corner, unlike
			// PathBuilder.addRoundRect's mask.
			float v = (flags & (i < 2 ? 1 << i : 32 >> i)) != 0 ? r : 0;
			radii[i * 2] = v;
			radii[i * 2 + 1] = v;
		}
		path.addRoundRect(bounds, radii, Path.Direction.CW);
	}

	@Override
	protected void buildDefaultPath(Path path, RectF bounds) {
		path.addRect(bounds, Path.Direction.CW);
	}

	@Override
	public void copyFrom(ShapeLayer src) {
		super.copyFrom(src);
		if (src instanceof PathShape2) {
			roundness = ((PathShape2) src).roundness;
			flags = ((PathShape2) src).flags;
		}
	}

	@Override
	protected void writeState(PrefStore ps) {
		super.writeState(ps);
		ps.putInt("round", roundness);
		ps.putInt("roundFlags", flags);
	}

	@Override
	protected void readStateFields(PrefStore ps) {
		super.readStateFields(ps);
		setRoundness(ps.getInt("round", roundness));
		setFlags(ps.getInt("roundFlags", flags));
	}

	@Override
	protected boolean hasStateChanged(PrefStore ps) {
		return super.hasStateChanged(ps) || roundness != ps.getInt("round", roundness)
				|| flags != ps.getInt("roundFlags", flags);
	}
}
