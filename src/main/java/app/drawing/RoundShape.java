/*
 * Builds a gear outline. buildPath places four points per tooth evenly round an oval, two on the
 * full radius and two at three quarters of it. It joins them with straight lines, or with curves
 * at the corners roundMode picks. The teeth count and round mode travel through copyFrom and are
 * saved under "teeth" and "roundMode", then read back through the clamping setters.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Gear: stepSize teeth (4..64) around an oval, each tooth a quarter of the radius deep. The
 * round mode rounds the tooth corners, in the codes the shape menu sends: 0 none, 3 the inner
 * corners, 4 the outer corners, 2 both.
 */
public class RoundShape extends MenuOverlayView {

	private int roundMode = 0;
	private int stepSize = 12;

	public RoundShape(Context context) {
		super(context);
	}

	@Override
	public PhotoItem createCopy(Context context) {
		RoundShape shape = new RoundShape(context);
		shape.copyFrom(this);
		return shape;
	}

	@Override
	public String getTypeName() {
		return "Gear";
	}

	public int getRoundMode() {
		return roundMode;
	}

	public void setRoundMode(int mode) {
		// Mode 1 passes this check but matches neither rounding test in buildPath, so it rounds
		// nothing, like 0.
		roundMode = (mode >= 0 && mode <= 4) ? mode : 0;
	}

	public int getStepSize() {
		return stepSize;
	}

	public void setStepSize(int size) {
		stepSize = Math.min(Math.max(size, 4), 64);
	}

	@Override
	protected void buildPath(Path path, RectF bounds) {
		float cx = bounds.centerX(), cy = bounds.centerY();
		float rx = bounds.width() / 2f, ry = bounds.height() / 2f;
		int n = stepSize * 4;
		boolean roundIn = roundMode == 3 || roundMode == 2, roundOut = roundMode == 4 || roundMode == 2;
		float[] xs = new float[n], ys = new float[n];
		for (int i = 0; i < n; i++) {
			// per tooth: outer start, outer end, inner start, inner end
			double a = 2 * Math.PI * (i + 0.5) / n - Math.PI / 2;
			// Example: 12 teeth give n = 48 points 7.5 degrees apart, the first 3.75 degrees past
			// 12 o'clock. Indices 0 and 1 of each group of four sit on the full radius and 2 and 3
			// at 0.75, so each tooth is a quarter of the radius deep.
			float f = (i % 4 < 2) ? 1f : 0.75f;
			xs[i] = cx + (float) Math.cos(a) * rx * f;
			ys[i] = cy + (float) Math.sin(a) * ry * f;
		}
		for (int i = 0; i < n; i++) {
			boolean outer = i % 4 < 2;
			boolean round = outer ? roundOut : roundIn;
			int prev = (i + n - 1) % n, next = (i + 1) % n;
			if (!round) {
				if (i == 0) path.moveTo(xs[i], ys[i]); else path.lineTo(xs[i], ys[i]);
				continue;
			}
			// A rounded corner is cut: the path runs to the midpoint with the previous point, then
			// curves through the corner to the midpoint with the next, so neighbouring rounded
			// corners share midpoints.
			float x1 = (xs[prev] + xs[i]) / 2f, y1 = (ys[prev] + ys[i]) / 2f;
			float x2 = (xs[next] + xs[i]) / 2f, y2 = (ys[next] + ys[i]) / 2f;
			if (i == 0) path.moveTo(x1, y1); else path.lineTo(x1, y1);
			path.quadTo(xs[i], ys[i], x2, y2);
		}
		// Closing joins the last point back to the first one, where moveTo started the path.
		path.close();
	}

	@Override
	public void copyFrom(ShapeLayer src) {
		super.copyFrom(src);
		if (src instanceof RoundShape) {
			roundMode = ((RoundShape) src).roundMode;
			stepSize = ((RoundShape) src).stepSize;
		}
	}

	@Override
	protected void writeState(PrefStore ps) {
		super.writeState(ps);
		ps.putInt("roundMode", roundMode);
		ps.putInt("teeth", stepSize);
	}

	@Override
	protected void readStateFields(PrefStore ps) {
		super.readStateFields(ps);
		setRoundMode(ps.getInt("roundMode", roundMode));
		setStepSize(ps.getInt("teeth", stepSize));
	}

	@Override
	protected boolean hasStateChanged(PrefStore ps) {
		return super.hasStateChanged(ps) || roundMode != ps.getInt("roundMode", roundMode)
				|| stepSize != ps.getInt("teeth", stepSize);
	}
}
