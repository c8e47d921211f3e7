/*
 * LException subtype with a fixed message; describe ignores that message and returns a
 * LocaleManager string looked up with the given Context.
 */
package lib.exception;

import android.content.Context;

import app.res.LocaleManager;

public class LExternalStorageAccessException extends LException {
	@Override
	public String describe(Context context) {
		return LocaleManager.getString2(context, 34);
	}

	public LExternalStorageAccessException() {
		super("LExternalStorageAccessException");
	}
}
