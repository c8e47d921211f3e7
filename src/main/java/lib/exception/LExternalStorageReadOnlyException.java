/*
 * LException subtype with a fixed message; describe returns a LocaleManager string for the given
 * Context instead of that message.
 */
package lib.exception;

import android.content.Context;

import app.res.LocaleManager;

public class LExternalStorageReadOnlyException extends LException {
	@Override
	public String describe(Context context) {
		return LocaleManager.getString2(context, 33);
	}

	public LExternalStorageReadOnlyException() {
		super("LExternalStorageReadOnlyException");
	}
}
