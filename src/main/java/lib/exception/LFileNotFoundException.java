package lib.exception;

import android.content.Context;

public class LFileNotFoundException extends LException {
	final private String path;
	final private String resolvedPath;
	
	@Override
	public String describe(Context context) {
		// Same format as the message without the class-name prefix; resolvedPath is optional.
		return path + (resolvedPath != null ? " (" + resolvedPath + ")" : "");
	}
	
	public LFileNotFoundException(String path, String resolvedPath) {
		super("LFileNotFoundException: " + path + (resolvedPath != null ? " (" + resolvedPath + ")" : ""));
		this.path = path;
		this.resolvedPath = resolvedPath;
	}
}
