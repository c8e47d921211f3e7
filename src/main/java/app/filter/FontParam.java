/*
 * Holds one FontFace as a filter parameter; getValue/getFont and setValue/setFont are paired
 * aliases over the same field.
 */
package app.filter;

import app.drawing.FontFace;

/**
 * Font face parameter; saved by its font path.
 */
public class FontParam extends FilterParameter {
	/**
	 * Stored as given, with no null check, so getValue may return null.
	 */
	private FontFace font;

	public FontParam(String key, String title, FontFace font) {
		super(key, title);
		this.font = font;
	}

	public FontFace getValue() {
		return font;
	}

	public FontFace getFont() {
		return font;
	}

	public void setValue(FontFace font) {
		this.font = font;
	}

	public void setFont(FontFace font) {
		this.font = font;
	}
}
