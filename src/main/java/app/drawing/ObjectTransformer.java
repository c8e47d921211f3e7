package app.drawing;

import android.graphics.Matrix;

/**
 * Four-corner perspective of an object: each corner (0 top-left, 1 top-right, 2 bottom-right,
 * 3 bottom-left) is moved by an offset given as a fraction of the object's width and height.
 * All offsets zero is the identity. Serialized as eight comma-separated floats, "" for the
 * identity. saveState / restoreState keep one snapshot for cancelling an edit.
 */
public class ObjectTransformer {

	private static final float[] UNIT = {0, 0, 1, 0, 1, 1, 0, 1};

	private final float[] offsets = new float[8];
	private final float[] saved = new float[8];
	private final float[] src = new float[8];
	private final float[] dst = new float[8];
	private final Matrix matrix = new Matrix();

	public ObjectTransformer() {
	}

	public boolean isIdentity() {
		for (float v : offsets) {
			if (v != 0) return false;
		}
		return true;
	}

	public void reset() {
		java.util.Arrays.fill(offsets, 0f);
	}

	public void copyFrom(ObjectTransformer other) {
		System.arraycopy(other.offsets, 0, offsets, 0, 8);
	}

	public void saveState() {
		System.arraycopy(offsets, 0, saved, 0, 8);
	}

	public void restoreState() {
		System.arraycopy(saved, 0, offsets, 0, 8);
	}

	/** Corner i's offset, as fractions of width (x) and height (y). */
	public float getOffsetX(int corner) {
		return offsets[corner * 2];
	}

	public float getOffsetY(int corner) {
		return offsets[corner * 2 + 1];
	}

	public void setOffset(int corner, float x, float y) {
		offsets[corner * 2] = x;
		offsets[corner * 2 + 1] = y;
	}

	/** Moves corner i by (dx, dy) fractions. */
	public void moveCorner(int corner, float dx, float dy) {
		offsets[corner * 2] += dx;
		offsets[corner * 2 + 1] += dy;
	}

	/** Maps the rect (left, top, width, height) onto its moved corners. */
	public Matrix getMatrix(float left, float top, float width, float height) {
		matrix.reset();
		if (isIdentity() || width == 0 || height == 0) return matrix;
		for (int i = 0; i < 8; i += 2) {
			src[i] = left + UNIT[i] * width;
			src[i + 1] = top + UNIT[i + 1] * height;
			dst[i] = src[i] + offsets[i] * width;
			dst[i + 1] = src[i + 1] + offsets[i + 1] * height;
		}
		matrix.setPolyToPoly(src, 0, dst, 0, 4);
		return matrix;
	}

	public String serialize() {
		if (isIdentity()) return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			if (i > 0) sb.append(',');
			sb.append(offsets[i]);
		}
		return sb.toString();
	}

	/** Reads serialize's form; anything else is the identity. */
	public void deserialize(String s) {
		reset();
		if (s == null || s.isEmpty()) return;
		String[] p = s.split(",");
		if (p.length != 8) return;
		try {
			for (int i = 0; i < 8; i++) offsets[i] = Float.parseFloat(p[i].trim());
		} catch (NumberFormatException e) {
			reset();
		}
	}
}
