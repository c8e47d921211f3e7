package app.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Several layers moved, resized and rotated as one. The members keep the canvas positions they
 * had when grouped (origin: the group's bounds then); the group draws them mapped from origin
 * onto its current bounds and angle, and getMembers(true) bakes that mapping into copies of
 * them for ungrouping. It draws them mirrored by its flips and at its alpha.
 */
public class GroupLayer extends PhotoItem {

	private final ArrayList<PhotoItem> members = new ArrayList<>();
	private final RectF origin = new RectF();
	private final RectF scratch = new RectF();
	private final PointF point = new PointF();

	public GroupLayer(Context context) {
		super(context);
	}

	@Override
	public PhotoItem createCopy(Context context) {
		GroupLayer group = new GroupLayer(context);
		group.copyFrom(this);
		return group;
	}

	@Override
	public void copyFrom(PhotoItem src) {
		super.copyFrom(src);
		if (src instanceof GroupLayer) {
			GroupLayer g = (GroupLayer) src;
			members.clear();
			for (PhotoItem m : g.members) {
				PhotoItem copy = m.createCopy(getContext());
				if (copy != null) members.add(copy);
			}
			origin.set(g.origin);
		}
	}

	/**
	 * Takes the members. With fitBounds the group's bounds (and origin) become the union of the
	 * members' rotated bounds; otherwise origin follows the current bounds (read from state).
	 */
	public void setMembers(ArrayList<PhotoItem> list, boolean fitBounds) {
		members.clear();
		members.addAll(list);
		if (fitBounds) {
			boolean first = true;
			for (PhotoItem m : members) {
				m.getRotatedBounds(scratch);
				if (first) origin.set(scratch); else origin.union(scratch);
				first = false;
			}
			setBounds(origin.left, origin.top, origin.right, origin.bottom);
			setAngle(0);
		} else if (origin.isEmpty()) {
			getSortedBounds(origin);
		}
	}

	/**
	 * The members; with placed true, copies of them with the group's move, size and rotation
	 * applied (as ungrouping leaves them), else the members themselves in group space.
	 */
	public ArrayList<PhotoItem> getMembers(boolean placed) {
		if (!placed) return members;
		ArrayList<PhotoItem> out = new ArrayList<>();
		RectF b = getSortedBounds(new RectF());
		float sx = origin.width() > 0 ? b.width() / origin.width() : 1f;
		float sy = origin.height() > 0 ? b.height() / origin.height() : 1f;
		for (PhotoItem m : members) {
			PhotoItem c = m.createCopy(getContext());
			if (c == null) continue;
			c.copyBoundsTo(scratch);
			float cx = b.left + (scratch.centerX() - origin.left) * sx;
			float cy = b.top + (scratch.centerY() - origin.top) * sy;
			rotatePoint(cx, cy, b.centerX(), b.centerY(), getRotation(), point);
			float hw = scratch.width() * sx / 2f, hh = scratch.height() * sy / 2f;
			c.setBounds(point.x - hw, point.y - hh, point.x + hw, point.y + hh);
			c.setAngle(normalizeAngle(c.getRotation() + getRotation()));
			out.add(c);
		}
		return out;
	}

	@Override
	public void setHost(BaseLayerView host) {
		super.setHost(host);
		for (PhotoItem m : members) m.setHost(host);
	}

	@Override
	protected void drawSelf(Canvas canvas, boolean flipWidth, boolean flipHeight) {
		if (origin.width() <= 0 || origin.height() <= 0) return;
		float sx = getWidth() / origin.width(), sy = getHeight() / origin.height();
		canvas.save();
		canvas.scale(isFlipX() ? -1 : 1, isFlipY() ? -1 : 1, getWidth() / 2f, getHeight() / 2f);
		canvas.scale(sx, sy);
		canvas.translate(-origin.left, -origin.top);
		for (PhotoItem m : members) {
			if (!m.isVisible()) continue;
			canvas.save();
			m.setScale(getAlpha() / 255f); // the member's alpha times the group's
			m.drawContent(canvas, flipWidth, flipHeight);
			m.setScale(1f);
			canvas.restore();
		}
		canvas.restore();
	}

	@Override
	protected void writeState(PrefStore ps) {
		super.writeState(ps);
		ps.putRectF("groupOrigin", origin);
	}

	@Override
	protected void readStateFields(PrefStore ps) {
		super.readStateFields(ps);
		RectF r = ps.getRectF("groupOrigin", null);
		if (r != null) origin.set(r); else getSortedBounds(origin);
	}
}
