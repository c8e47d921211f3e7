/*
 * Pairs an LException with a help URL string; its own message comes from the superclass
 * no-argument constructor.
 */
package lib.exception;

public class LHelpException extends LException {
	final private LException e;
	final private String helpUrl;
	
	public LHelpException(LException e, String helpUrl) {
		this.e = e;
		this.helpUrl = helpUrl;
	}
	
	public String getHelpUrl() {
		return helpUrl;
	}
	
	public LException getException() {
		return e;
	}
};
