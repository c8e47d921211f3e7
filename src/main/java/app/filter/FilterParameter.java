package app.filter;

/**
 * One editable parameter of an ImageFilter. The key names the value in settings and presets; the
 * title is shown to the user.
 */
public abstract class FilterParameter {
	private final String key;
	private final String title;

	public FilterParameter(String key, String title) {
		this.key = key;
		this.title = title;
	}

	public String getKey() {
		return key;
	}

	public String getTitle() {
		return title;
	}
}
