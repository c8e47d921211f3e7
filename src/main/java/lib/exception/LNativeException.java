/*
 * LException subtype whose constructors forward to the matching superclass ones, which derive
 * errorCode from the message.
 */
package lib.exception;

public class LNativeException extends LException {
	public LNativeException() {
		super("LNativeException");
	}
	
	public LNativeException(String detail) {
		super(detail);
	}
	
	public LNativeException(Throwable cause) {
		super(cause);
	}
}
