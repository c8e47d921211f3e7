package lib.exception;

import android.content.Context;

import lib.file.Errno;

/**
 * Checked exception with an errno-style code, looked up from the message unless it is passed
 * explicitly.
 */
public class LException extends Exception {
	private int errorCode = 0;
	
// return errno
	public int getErrorCode() {
		return errorCode;
	}

	private void initCode() {
		errorCode = Errno.findErrno(getMessage());
	}
	
// compare errno
	public boolean matchesCode(int code) {
		return errorCode == code;
	}
	
// summary
	public String describe(Context context) {
		Throwable cause = getCause();
		return cause != null ? cause.toString() : toString();
	}
	
// initialize with summary, default errorCode lookup
	public LException(String detail) {
		super(detail);
		initCode();
	}
	
// chain with cause, errorCode looked up from its message
	public LException(Throwable cause) {
		super(cause.getMessage(), cause);
		initCode();
	}
	
// chain with detail
	public LException(Throwable cause, String op) {
		super((cause.getMessage() != null ? cause.getMessage() : "") + " (" + op + ")", cause);
		initCode();
	}
	
	public LException() {
		super("LException");
		initCode();
	}
	
// from errno
	public LException(String op, String path, int errorCode) {
		// ("write", "/a.jpg", n) gives "/a.jpg: write failed: " plus the Errno text; the code is
		// n, not looked up.
		super((path != null ? path + ": " : "") + (op != null ? op + " failed: " : "") + Errno.describeErrno(errorCode));
		this.errorCode = errorCode;
	}
}
