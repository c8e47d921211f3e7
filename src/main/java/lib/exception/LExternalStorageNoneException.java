/*
 * LException subtype that keeps a storage-state string: the message puts it after the class name,
 * and describe appends it in brackets to a LocaleManager string.
 */
package lib.exception;

import android.content.Context;

import app.res.LocaleManager;

public class LExternalStorageNoneException extends LException {
	private String storageState;
	
	@Override
	public String describe(Context context) {
		return LocaleManager.getString2(context, 32) + "\n\n[ExternalStorageState: " + storageState + "]";
	}
	
	public LExternalStorageNoneException(String storageState) {
		super("LExternalStorageNoneException: " + storageState);
		this.storageState = storageState;
	}
}
