/*
 * Keeps a hue wrapped into 0..359 degrees; the constructor and setHue both go through setValue.
 */
package app.filter;

/**
 * Hue in degrees, 0..359.
 */
public class HueParam extends FilterParameter {
	private int hue;

	public HueParam(String key, String title, int hue) {
		super(key, title);
		setValue(hue);
	}

	public int getValue() {
		return hue;
	}

	public int getHue() {
		return hue;
	}

	public void setValue(int hue) {
		// The double modulo wraps negatives too: -30 gives (-30 % 360 + 360) % 360 = 330, and 725
		// gives 5.
		this.hue = ((hue % 360) + 360) % 360;
	}

	public void setHue(int hue) {
		setValue(hue);
	}
}
