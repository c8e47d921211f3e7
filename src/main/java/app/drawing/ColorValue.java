package app.drawing;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;

/**
 * A solid colour or a linear gradient of colour stops at an angle (degrees, 0 runs left to
 * right, 90 top to bottom). Two equal stops mean a solid colour. A gradient may come from a
 * preset key ("A0" to "E4", the colour picker's 5x5 grid); "" is a custom value.
 * Serialized form: "key;angle;type;c0,c1,...;p0,p1,..." with colours as hex ARGB.
 */
public class ColorValue {

	private String key = "";
	private int angle = 90;
	private int type = 0;
	private int[] colors = new int[] {Color.WHITE, Color.WHITE};
	private float[] positions = new float[] {0f, 1f};

	public ColorValue() {
	}

	public ColorValue(int color1, int color2) {
		setColors(color1, color2);
	}

	public String getKey() {
		return key;
	}

	/**
	 * Selects a preset gradient: the letter picks a hue row, the digit how far the second stop
	 * turns from the first. An unknown key keeps the colours and only records the key.
	 */
	public void setKey(String key) {
		this.key = key == null ? "" : key;
		if (this.key.length() == 2) {
			int row = this.key.charAt(0) - 'A';
			int col = this.key.charAt(1) - '0';
			if (row >= 0 && row < 5 && col >= 0 && col < 5) {
				float hue = row * 72f;
				int c0 = Color.HSVToColor(new float[] {hue, 0.85f, 1f});
				int c1 = Color.HSVToColor(new float[] {(hue + 30f + col * 30f) % 360f, 0.85f, 0.55f + col * 0.1f});
				colors = new int[] {c0, c1};
				positions = new float[] {0f, 1f};
			}
		}
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getAngle() {
		return angle;
	}

	public void setAngle(int angle) {
		this.angle = ((angle % 360) + 360) % 360;
	}

	/** The first stop. */
	public int getColor() {
		return colors[0];
	}

	/** A solid colour. */
	public void setColor(int color) {
		key = "";
		colors = new int[] {color, color};
		positions = new float[] {0f, 1f};
	}

	public void setColors(int color1, int color2) {
		setColors("", color1, color2);
	}

	public void setColors(String key, int color1, int color2) {
		this.key = key == null ? "" : key;
		colors = new int[] {color1, color2};
		positions = new float[] {0f, 1f};
	}

	public int[] getColors() {
		return colors.clone();
	}

	public float[] getPositions() {
		return positions.clone();
	}

	/** Stops with positions in 0..1; fewer than two colours give a solid colour. */
	public void setStops(int[] colors, float[] positions) {
		key = "";
		if (colors == null || colors.length == 0) {
			setColor(Color.WHITE);
			return;
		}
		if (colors.length == 1) {
			setColor(colors[0]);
			return;
		}
		this.colors = colors.clone();
		if (positions != null && positions.length == colors.length) {
			this.positions = positions.clone();
		} else {
			this.positions = new float[colors.length];
			for (int i = 0; i < colors.length; i++) {
				this.positions[i] = i / (float) (colors.length - 1);
			}
		}
	}

	public boolean isSolid() {
		for (int c : colors) {
			if (c != colors[0]) return false;
		}
		return true;
	}

	/** Every stop fully transparent: nothing would be drawn. */
	public boolean isEmpty() {
		for (int c : colors) {
			if (Color.alpha(c) != 0) return false;
		}
		return true;
	}

	public boolean isTransparent() {
		return isEmpty();
	}

	/**
	 * A shader for the rect (left, top, width, height): the gradient line passes through the
	 * centre at the given angle and spans the rect's extent along that direction.
	 */
	public Shader createShader(float left, float top, float width, float height, int angle) {
		float cx = left + width / 2f, cy = top + height / 2f;
		double rad = Math.toRadians(angle);
		float dx = (float) Math.cos(rad), dy = (float) Math.sin(rad);
		float half = (Math.abs(dx) * width + Math.abs(dy) * height) / 2f;
		if (half <= 0) half = 1;
		if (isSolid()) {
			return new LinearGradient(cx - dx * half, cy - dy * half, cx + dx * half, cy + dy * half, colors[0], colors[0], Shader.TileMode.CLAMP);
		}
		return new LinearGradient(cx - dx * half, cy - dy * half, cx + dx * half, cy + dy * half, colors, positions, Shader.TileMode.CLAMP);
	}

	public void set(ColorValue src) {
		copyFrom(src);
	}

	public void copyFrom(ColorValue src) {
		if (src == null || src == this) return;
		key = src.key;
		angle = src.angle;
		type = src.type;
		colors = src.colors.clone();
		positions = src.positions.clone();
	}

	public String serialize() {
		StringBuilder sb = new StringBuilder();
		sb.append(key).append(';').append(angle).append(';').append(type).append(';');
		for (int i = 0; i < colors.length; i++) {
			if (i > 0) sb.append(',');
			sb.append(Integer.toHexString(colors[i]));
		}
		sb.append(';');
		for (int i = 0; i < positions.length; i++) {
			if (i > 0) sb.append(',');
			sb.append(positions[i]);
		}
		return sb.toString();
	}

	public String toSettingString() {
		return serialize();
	}

	/**
	 * Reads serialize's form; a bare integer (decimal or #hex) is read as a solid colour. Returns
	 * false and leaves the value unchanged when the text can't be read.
	 */
	public boolean parse(String s) {
		if (s == null || s.isEmpty()) return false;
		try {
			String[] parts = s.split(";", -1);
			if (parts.length < 5) {
				setColor(parseColor(s.trim()));
				return true;
			}
			String[] cs = parts[3].split(",");
			String[] ps = parts[4].split(",");
			int[] c = new int[cs.length];
			for (int i = 0; i < cs.length; i++) c[i] = (int) Long.parseLong(cs[i], 16);
			float[] p = new float[ps.length];
			for (int i = 0; i < ps.length; i++) p[i] = Float.parseFloat(ps[i]);
			int a = Integer.parseInt(parts[1]);
			int t = Integer.parseInt(parts[2]);
			if (c.length == 1) {
				c = new int[] {c[0], c[0]};
				p = new float[] {0f, 1f};
			}
			colors = c;
			positions = p.length == c.length ? p : evenStops(c.length);
			key = parts[0];
			setAngle(a);
			type = t;
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static float[] evenStops(int n) {
		float[] p = new float[n];
		for (int i = 0; i < n; i++) p[i] = i / (float) (n - 1);
		return p;
	}

	private static int parseColor(String s) {
		if (s.startsWith("#")) return (int) Long.parseLong(s.substring(1), 16);
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return (int) Long.parseLong(s, 16);
		}
	}

	/**
	 * Fill settings: the serialized value when present, else the older single colour with an
	 * optional bottom colour (a vertical gradient), else the default solid colour.
	 */
	public void fromSettings(String value, String oldColor, String oldBottomColor, int defColor) {
		if (parse(value)) return;
		fromOld(oldColor, oldBottomColor, defColor, defColor);
	}

	/** Stroke settings: serialized value, else older top/bottom colours, else the defaults. */
	public void fromStrokeSettings(String value, String oldTopColor, String oldBottomColor, int defTop, int defBottom) {
		if (parse(value)) return;
		fromOld(oldTopColor, oldBottomColor, defTop, defBottom);
	}

	private void fromOld(String top, String bottom, int defTop, int defBottom) {
		int c0 = defTop, c1 = defBottom;
		boolean haveTop = false;
		try {
			if (top != null && !top.isEmpty()) {
				c0 = parseColor(top);
				c1 = c0;
				haveTop = true;
			}
		} catch (RuntimeException ignored) {
		}
		try {
			if (bottom != null && !bottom.isEmpty()) {
				c1 = parseColor(bottom);
				if (!haveTop) c0 = defTop;
			}
		} catch (RuntimeException ignored) {
		}
		setColors("", c0, c1);
		angle = 90;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ColorValue && ((ColorValue) o).serialize().equals(serialize());
	}

	@Override
	public int hashCode() {
		return serialize().hashCode();
	}
}
