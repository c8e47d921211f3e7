/*
 * LException subtype whose four constructors forward unchanged to the superclass, including the
 * cause-plus-operation form that appends the operation in parentheses.
 */
package lib.exception;

public class LOutOfMemoryException extends LException {
	public LOutOfMemoryException() {
		super("LOutOfMemoryException");
	}
	
	public LOutOfMemoryException(String detail) {
		super(detail);
	}
	
	public LOutOfMemoryException(Throwable cause) {
		super(cause);
	}
	
	public LOutOfMemoryException(Throwable cause, String op) {
		super(cause, op);
	}
}
