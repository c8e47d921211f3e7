package lib.exception;

import android.content.Context;

public class LFileNotFoundException extends LException {
	final private String path;
	final private String path2;
	
	@Override
	public String describe(Context context) {
		// Same format as the message without the class-name prefix; path2 is optional.
		return path + (path2 != null ? " (" + path2 + ")" : "");
	}
	
	public LFileNotFoundException(String path, String path2) {
		super("LFileNotFoundException: " + path + (path2 != null ? " (" + path2 + ")" : ""));
		this.path = path;
		this.path2 = path2;
	}
}
