package app.drawing;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Base of the round shapes (circle, oval): the full outline, a pie sector of sweepAngle degrees
 * from startAngle (0 is 3 o'clock, clockwise), or, with a repeat count above zero, an open arc
 * whose two ends are joined to points on the start and end radii. Those points sit at the two
 * channel values, in percent of the radius from the centre (0 the centre, 100 the arc end).
 */
public abstract class PathShape extends MenuOverlayView {

	protected int startAngle = 0;
	protected int sweepAngle = 360;
	private int repeatCount = 0;
	private final int[] channels = new int[] {0, 0};

	public PathShape(Context context) {
		super(context);
	}

	/** Pie sector, closed through the centre. */
	protected abstract void buildSector(Path path, RectF rect);

	/** Open arc joined to the two radius points (chordOffsets). */
	protected abstract void buildChord(Path path, RectF rect);

	/** The full outline. */
	protected abstract void buildCircle(Path path, RectF rect);

	@Override
	protected void buildPath(Path path, RectF bounds) {
		if (sweepAngle >= 360) {
			buildCircle(path, bounds);
		} else if (repeatCount > 0) {
			buildChord(path, bounds);
		} else {
			buildSector(path, bounds);
		}
	}

	@Override
	protected void buildDefaultPath(Path path, RectF bounds) {
		buildCircle(path, bounds);
	}

	/**
	 * Offsets from the centre of the start point (on the start radius at channel 0 percent) and
	 * the end point (on the end radius at channel 1 percent) for radii rx, ry: {x0, y0, x1, y1}.
	 */
	public float[] chordOffsets(float rx, float ry) {
		double a0 = Math.toRadians(startAngle);
		double a1 = Math.toRadians(startAngle + sweepAngle);
		float f0 = channels[0] / 100f, f1 = channels[1] / 100f;
		return new float[] {
				(float) (Math.cos(a0) * rx * f0), (float) (Math.sin(a0) * ry * f0),
				(float) (Math.cos(a1) * rx * f1), (float) (Math.sin(a1) * ry * f1)};
	}

	public int getStepAngle() {
		return sweepAngle;
	}

	public void setStepAngle(int angle) {
		sweepAngle = Math.min(Math.max(angle, 1), 360);
	}

	public int getStartAngle() {
		return startAngle;
	}

	public void setStartAngle(int angle) {
		startAngle = ((angle % 360) + 360) % 360;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public void setRepeatCount(int count) {
		repeatCount = Math.max(count, 0);
	}

	public int getChannelValue(int index) {
		return channels[index];
	}

	public void setChannelValue(int index, int value) {
		channels[index] = Math.min(Math.max(value, 0), 100);
	}

	@Override
	public void copyFrom(ShapeLayer src) {
		super.copyFrom(src);
		if (src instanceof PathShape) {
			PathShape s = (PathShape) src;
			startAngle = s.startAngle;
			sweepAngle = s.sweepAngle;
			repeatCount = s.repeatCount;
			channels[0] = s.channels[0];
			channels[1] = s.channels[1];
		}
	}

	@Override
	protected void writeState(PrefStore ps) {
		super.writeState(ps);
		ps.putInt("startAngle", startAngle);
		ps.putInt("sweepAngle", sweepAngle);
		ps.putInt("repeatCount", repeatCount);
		ps.putInt("channel0", channels[0]);
		ps.putInt("channel1", channels[1]);
	}

	@Override
	protected void readStateFields(PrefStore ps) {
		super.readStateFields(ps);
		setStartAngle(ps.getInt("startAngle", startAngle));
		setStepAngle(ps.getInt("sweepAngle", sweepAngle));
		setRepeatCount(ps.getInt("repeatCount", repeatCount));
		setChannelValue(0, ps.getInt("channel0", channels[0]));
		setChannelValue(1, ps.getInt("channel1", channels[1]));
	}

	@Override
	protected boolean hasStateChanged(PrefStore ps) {
		return super.hasStateChanged(ps)
				|| startAngle != ps.getInt("startAngle", startAngle)
				|| sweepAngle != ps.getInt("sweepAngle", sweepAngle)
				|| repeatCount != ps.getInt("repeatCount", repeatCount)
				|| channels[0] != ps.getInt("channel0", channels[0])
				|| channels[1] != ps.getInt("channel1", channels[1]);
	}
}
