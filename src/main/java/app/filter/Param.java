package app.filter;

import android.content.Context;

/**
 * Parameter stored as a raw string that subclasses parse into their own values and edit in their
 * own panel. The constructor does not call parseValue: subclasses set up their fields first.
 */
public abstract class Param extends FilterParameter {

	public interface ChangeListener {
		void onChanged();
	}

	private String rawValue;

	public Param(String key, String title, String rawValue) {
		super(key, title);
		this.rawValue = rawValue;
	}

	public String getRawValue() {
		return rawValue;
	}

	/** Stores the raw value and parses it. */
	public void setValue(String value) {
		rawValue = value;
		parseValue();
	}

	public abstract String getValueText();

	public abstract void parseValue();

	public abstract void buildPanel(Context context, ChangeListener listener, boolean resettable);
}
