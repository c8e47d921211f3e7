package app.drawing;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;

/**
 * Colour adjustment of seven slots: 0 exposure, 1 brightness, 2 contrast (-127..127, neutral 0),
 * 3 saturation (0..200, neutral 100), 4 temperature (3000..17000 K, neutral 6500), 5 green tint
 * (-100..100), 6 hue (-180..180 degrees). The slots compose into one 4x5 colour matrix, applied
 * in that order. Spec form: "exposure,brightness,contrast,saturation,temperature,tint,hue".
 */
public class ColorMatrix {

	public static final int COUNT = 7;
	private static final int[] DEFAULTS = {0, 0, 0, 100, 6500, 0, 0};
	private static final int[] MIN = {-127, -127, -127, 0, 3000, -100, -180};
	private static final int[] MAX = {127, 127, 127, 200, 17000, 100, 180};

	private final int[] values = DEFAULTS.clone();

	public ColorMatrix() {
	}

	public void reset() {
		System.arraycopy(DEFAULTS, 0, values, 0, COUNT);
	}

	public void clear() {
		reset();
	}

	public int getValue(int slot) {
		return slot >= 0 && slot < COUNT ? values[slot] : 0;
	}

	public static int getDefault(int slot) {
		return DEFAULTS[slot];
	}

	/** Clamped to the slot's range; an unknown slot is ignored. */
	public void setValue(int slot, int value) {
		if (slot < 0 || slot >= COUNT) return;
		values[slot] = Math.min(Math.max(value, MIN[slot]), MAX[slot]);
	}

	public boolean isIdentity() {
		for (int i = 0; i < COUNT; i++) {
			if (values[i] != DEFAULTS[i]) return false;
		}
		return true;
	}

	public boolean isDefault() {
		return isIdentity();
	}

	public void copyFrom(ColorMatrix src) {
		if (src != null) System.arraycopy(src.values, 0, values, 0, COUNT);
	}

	/**
	 * With full false an identity matrix gives "" (so an unadjusted image keeps a short key);
	 * otherwise all seven slots are listed.
	 */
	public String toSpec(boolean full) {
		if (!full && isIdentity()) return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < COUNT; i++) {
			if (i > 0) sb.append(',');
			sb.append(values[i]);
		}
		return sb.toString();
	}

	public String encode(boolean full) {
		return toSpec(full);
	}

	/**
	 * Reads toSpec's form. Unless keepMissing, starts from neutral, so null or "" give neutral;
	 * slots missing or unreadable in spec keep their value.
	 */
	public void set(String spec, boolean keepMissing) {
		if (!keepMissing) reset();
		if (spec == null || spec.isEmpty()) return;
		String[] parts = spec.split(",");
		for (int i = 0; i < parts.length && i < COUNT; i++) {
			try {
				setValue(i, Integer.parseInt(parts[i].trim()));
			} catch (NumberFormatException ignored) {
			}
		}
	}

	public boolean differs(String spec, boolean keepMissing) {
		ColorMatrix other = new ColorMatrix();
		other.set(spec, keepMissing);
		return differsFrom(other);
	}

	public boolean differsFrom(ColorMatrix other) {
		if (other == null) return !isIdentity();
		for (int i = 0; i < COUNT; i++) {
			if (values[i] != other.values[i]) return true;
		}
		return false;
	}

	/** The composed 4x5 matrix, row major, as android.graphics.ColorMatrix takes it. */
	public float[] getArray() {
		android.graphics.ColorMatrix m = new android.graphics.ColorMatrix();
		// exposure: 2^(e/100) gain
		float gain = (float) Math.pow(2, values[0] / 100.0);
		m.postConcat(scale(gain, gain, gain));
		// brightness: offset up to +-163
		float b = values[1] * 1.28f;
		m.postConcat(new android.graphics.ColorMatrix(new float[] {
				1, 0, 0, 0, b, 0, 1, 0, 0, b, 0, 0, 1, 0, b, 0, 0, 0, 1, 0}));
		// contrast about mid grey (flat grey at -127)
		float k = values[2] >= 0 ? 1 + values[2] / 50f : 1 + values[2] / 127f;
		float off = 128 * (1 - k);
		m.postConcat(new android.graphics.ColorMatrix(new float[] {
				k, 0, 0, 0, off, 0, k, 0, 0, off, 0, 0, k, 0, off, 0, 0, 0, 1, 0}));
		// saturation
		android.graphics.ColorMatrix sat = new android.graphics.ColorMatrix();
		sat.setSaturation(values[3] / 100f);
		m.postConcat(sat);
		// temperature: above 6500 K warmer (more red, less blue)
		float t = (values[4] - 6500) / 11000f;
		// tint: more or less green
		float g = 1 + values[5] / 200f;
		m.postConcat(scale(1 + t, g, 1 - t));
		// hue rotation
		if (values[6] != 0) {
			m.postConcat(hueMatrix(values[6]));
		}
		return m.getArray();
	}

	private static android.graphics.ColorMatrix scale(float r, float g, float b) {
		android.graphics.ColorMatrix s = new android.graphics.ColorMatrix();
		s.setScale(r, g, b, 1);
		return s;
	}

	private static android.graphics.ColorMatrix hueMatrix(float degrees) {
		double a = Math.toRadians(degrees);
		float c = (float) Math.cos(a), s = (float) Math.sin(a);
		float lr = 0.213f, lg = 0.715f, lb = 0.072f;
		return new android.graphics.ColorMatrix(new float[] {
				lr + c * (1 - lr) + s * (-lr), lg + c * (-lg) + s * (-lg), lb + c * (-lb) + s * (1 - lb), 0, 0,
				lr + c * (-lr) + s * 0.143f, lg + c * (1 - lg) + s * 0.140f, lb + c * (-lb) + s * (-0.283f), 0, 0,
				lr + c * (-lr) + s * (-(1 - lr)), lg + c * (-lg) + s * lg, lb + c * (1 - lb) + s * lb, 0, 0,
				0, 0, 0, 1, 0});
	}

	/** null when the matrix is neutral. */
	public ColorFilter getColorFilter() {
		if (isIdentity()) return null;
		return new ColorMatrixColorFilter(getArray());
	}
}
