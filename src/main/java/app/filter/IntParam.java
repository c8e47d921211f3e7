package app.filter;

import java.util.Locale;

/**
 * Integer parameter in min..max, optionally with a centre value the slider is anchored at. The
 * value text is the formatter's, or value / scale when a scale is set.
 */
public class IntParam extends FilterParameter {

	public interface ValueFormatter {
		String format(int value);
	}

	/** Shows the value in pixels. */
	public static class IntFormatter implements ValueFormatter {
		@Override
		public String format(int value) {
			return value + "px";
		}
	}

	/** Shows the plain value. */
	public static class GridParamListener implements ValueFormatter {
		@Override
		public String format(int value) {
			return "" + value;
		}
	}

	/** Shows the value as an angle in degrees. */
	public static class ParamChangeListener implements ValueFormatter {
		@Override
		public String format(int value) {
			return value + "\u00b0";
		}
	}

	private final int min;
	private final int max;
	private final int center;
	private final boolean hasCenter;
	private final int defaultValue;
	private int value;
	private int scale = 1;
	private ValueFormatter formatter = null;

	public IntParam(String key, String title, int min, int max, int defaultValue) {
		super(key, title);
		this.min = min;
		this.max = max;
		this.center = min;
		this.hasCenter = false;
		this.defaultValue = defaultValue;
		this.value = clamp(defaultValue);
	}

	public IntParam(String key, String title, int min, int center, int max, int defaultValue) {
		super(key, title);
		this.min = min;
		this.max = max;
		this.center = center;
		this.hasCenter = true;
		this.defaultValue = defaultValue;
		this.value = clamp(defaultValue);
	}

	private int clamp(int v) {
		return Math.max(min, Math.min(max, v));
	}

	public int getValue() {
		return value;
	}

	public int getIntValue() {
		return value;
	}

	/** Values outside min..max are clamped. */
	public void setValue(int value) {
		this.value = clamp(value);
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public int getDefaultValue() {
		return defaultValue;
	}

	public boolean hasCenter() {
		return hasCenter;
	}

	public int getCenter() {
		return center;
	}

	/** The displayed value is value / scale; e.g. scale 100 shows 50 as "0.5". */
	public void setScale(int scale) {
		this.scale = scale <= 0 ? 1 : scale;
	}

	public void setDivisor(int divisor) {
		setScale(divisor);
	}

	public void setDisplayScale(int scale) {
		setScale(scale);
	}

	public void setFormatter(ValueFormatter formatter) {
		this.formatter = formatter;
	}

	public void addListener(ValueFormatter formatter) {
		setFormatter(formatter);
	}

	public void setGridListener(ValueFormatter formatter) {
		setFormatter(formatter);
	}

	public String getValueText(int value) {
		if (formatter != null) {
			return formatter.format(value);
		}
		if (scale == 1) {
			return "" + value;
		}
		// Shows as many decimals as the scale has zeros, e.g. scale 1000 shows 1234 as "1.234".
		int decimals = 0;
		for (int s = scale; s >= 10; s /= 10) {
			decimals++;
		}
		return String.format(Locale.US, "%." + decimals + "f", value / (double) scale);
	}
}
