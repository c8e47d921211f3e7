package lib.exception;

import android.content.Context;

public class LFileDecodeException extends LException {
	final private String path;
	final private String path2;
	
	@Override
	public String describe(Context context) {
		// Path, plus path2 in parentheses only when non-null: the message without its class-name
		// prefix.
		return path + (path2 != null ? " (" + path2 + ")" : "");
	}
	
	public LFileDecodeException(String path, String path2) {
		super("LFileDecodeException: " + path + (path2 != null ? " (" + path2 + ")" : ""));
		this.path = path;
		this.path2 = path2;
	}
	
	public String getPath2() {
		return path2;
	}
};
