/*
 * Callbacks for a request's result or error, each keyed either by an int id or by a String key.
 */
package lib.ui.widget;

import lib.exception.LException;

public abstract interface ResultListener
{
	public void onResult(int id, boolean isCanceled);
	public void onResult(String requestKey, boolean isCanceled);
	public void onError(int id, String fromType, LException errorException);
	public void onError(String requestKey, String fromType, LException errorException);
}
