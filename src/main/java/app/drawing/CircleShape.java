package app.drawing;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Circular shape. Draws as a full circle or a pie sector.
 */
public class CircleShape extends PathShape {

	private final RectF bounds = new RectF();

	public CircleShape(Context context) { super(context); }

	@Override
	public PhotoItem createCopy(Context context) {

		ShapeLayer o = new CircleShape(context);
		o.copyFrom(this);
		return o;

	}

	// full circle, or a pie sector closed through the center
	@Override
	protected void buildSector(Path p, RectF r) {

		// Only an exact 360 draws a full circle; other sweeps build a pie whose close adds the
		// second radius back to the center.
		if (sweepAngle == 360) {
			p.addCircle(r.centerX(), r.centerY(), r.width() / 2f, Path.Direction.CW);
		} else {
			p.moveTo(r.centerX(), r.centerY());
			p.arcTo(r, startAngle, sweepAngle);
			p.close();
		}

	}

	@Override
	protected void buildChord(Path p, RectF r) {

		float cx = r.centerX();
		float cy = r.centerY();
		// Both radii are half the width because the rect is kept square.
		float[] pt = chordOffsets(r.width() / 2, r.width() / 2);
		p.moveTo(cx + pt[0], cy + pt[1]);
		p.arcTo(r, startAngle, sweepAngle);
		p.lineTo(cx + pt[2], cy + pt[3]);

	}

	// snaps the circle to the centered largest square inside its bounding
	// box, preserving the current center
	@Override
	public void applyPointEdit() {

		super.applyPointEdit();
		getSortedBounds(bounds);
		// e.g. bounds 0,0,100,60: s 60, ih 20, iv 0, giving 20,0,80,60 with the center still at
		// 50,30.
		float s = Math.min(bounds.width(), bounds.height());
		float ih = (bounds.left + bounds.right - s) / 2f;
		float iv = (bounds.top + bounds.bottom - s) / 2f;
		setBounds(ih, iv, ih + s, iv + s);

	}

	// full circle inside the rect
	@Override
	protected void buildCircle(Path p, RectF r) {

		// Radius comes from width alone, relying on the square rect that applyPointEdit, onLayout and
		// adjustAspect keep.
		p.addCircle(r.centerX(), r.centerY(), r.width() / 2f, Path.Direction.CW);

	}

	// keeps the circle square after the bounds change
	@Override
	public void onLayout(int l, int t, int r, int b) {

		super.onLayout(l, t, r, b);
		float diameter = Math.min(getWidth(), getHeight());
		resizeCentered(diameter, diameter);

	}

	// squares the rect by growing the side given by drag
	@Override
	protected void constrainRatio(RectF in, RectF out, int drag, boolean fix) {

		// no side given, pick it from the rect's shape
		if (drag == 0) {
			float d = out.width() - out.height();
			// e.g. out 100 by 60: d 40, so drag becomes -1 and dh 20 makes it 100 by 100. A square
			// rect keeps drag 0 and nothing changes.
			drag = d > 0 ? -1 : (d < 0 ? 1 : 0);
		}
		// With an explicit drag the chosen side is set equal to the other, shrinking it when it is
		// the larger.
		if (drag < 0) {
			// height grows to the width
			float dh = (out.width() - out.height()) / 2f;
			out.top -= dh;
			out.bottom += dh;
		} else if (drag > 0) {
			// width grows to the height
			float dv = (out.height() - out.width()) / 2f;
			out.left -= dv;
			out.right += dv;
		}

	}

	@Override
	public boolean isStretchable() { return false; }

	@Override
	public float scaleByRatio(float value, boolean fix) { return value; }

	@Override
	public boolean isFixedAspect() { return true; }

	@Override
	public String getTypeName() { return "Circle"; }

}
