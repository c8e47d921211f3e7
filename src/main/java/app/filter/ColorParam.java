package app.filter;

/**
 * Colour parameter (ARGB). Flags: 1 dropper (pick from the photo) enabled, 2 alpha editable,
 * 4 pick on the photo inline, 8 inline alpha.
 */
public class ColorParam extends FilterParameter {
	private final int flags;
	private int color;

	public ColorParam(String key, String title, int color, int flags) {
		super(key, title);
		this.color = color;
		this.flags = flags;
	}

	public int getValue() {
		return color;
	}

	public int getColor() {
		return color;
	}

	public void setValue(int color) {
		this.color = color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getFlags() {
		return flags;
	}

	public boolean isDropperEnabled() {
		return (flags & 1) != 0;
	}

	public boolean isAlphaEnabled() {
		return (flags & 2) != 0;
	}

	public boolean isInlineEditing() {
		return (flags & 4) != 0;
	}

	public boolean isInlineAlphaEnabled() {
		return (flags & 8) != 0;
	}
}
