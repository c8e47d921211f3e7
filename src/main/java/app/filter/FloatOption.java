package app.filter;

import java.util.Locale;

/**
 * Float parameter in min..max. getScale is the number of slider steps per 1.0: 100 by default,
 * or the pixel size the fraction refers to once setPixelSize was called.
 */
public class FloatOption extends FilterParameter {

	public interface ValueFormatter {
		String format(float value, int size);
	}

	private final float min;
	private final float max;
	private final float defaultValue;
	private float value;
	private int pixelSize = 0;
	private ValueFormatter formatter = null;

	public FloatOption(String key, String title, float min, float max, float defaultValue) {
		super(key, title);
		this.min = min;
		this.max = max;
		this.defaultValue = defaultValue;
		this.value = clamp(defaultValue);
	}

	private float clamp(float v) {
		return Math.max(min, Math.min(max, v));
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = clamp(value);
	}

	public float getMin() {
		return min;
	}

	public float getMax() {
		return max;
	}

	public float getDefaultValue() {
		return defaultValue;
	}

	public int getScale() {
		return pixelSize > 0 ? pixelSize : 100;
	}

	/** The size in pixels that a value of 1.0 stands for (image width, height...). */
	public void setPixelSize(int size) {
		pixelSize = size;
	}

	public void setFormatter(ValueFormatter formatter) {
		this.formatter = formatter;
	}

	public void setValueFormatter(ValueFormatter formatter) {
		setFormatter(formatter);
	}

	public String format(float value) {
		if (formatter != null) {
			return formatter.format(value, getScale());
		}
		return String.format(Locale.US, "%.2f", value);
	}
}
