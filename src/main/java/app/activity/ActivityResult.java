/*
 * Immutable-by-convention holder that bundles a request code, a result code and an Intent returned
 * to an activity.
 */
package app.activity;

import android.content.Intent;

public class ActivityResult {
	int requestCode;
	int resultCode;
	Intent data;
	public ActivityResult(int requestCode, int resultCode, Intent data) {
		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;
	}
}
