package lib.exception;

import android.content.Context;

public class LFileDecodeException extends LException {
	final private String path;
	final private String resolvedPath;
	
	@Override
	public String describe(Context context) {
		// Path, plus resolvedPath in parentheses only when non-null: the message without its
		// class-name prefix.
		return path + (resolvedPath != null ? " (" + resolvedPath + ")" : "");
	}
	
	public LFileDecodeException(String path, String resolvedPath) {
		super("LFileDecodeException: " + path + (resolvedPath != null ? " (" + resolvedPath + ")" : ""));
		this.path = path;
		this.resolvedPath = resolvedPath;
	}
	
	public String getResolvedPath() {
		return resolvedPath;
	}
};
