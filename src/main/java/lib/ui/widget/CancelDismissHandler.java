/*
 * Relays a dialog's cancel and dismiss events to one callback, which stays optional. After clear()
 * the callback is dropped, and later events are ignored, so the owner can detach itself before the
 * dialog has finished.
 */
package lib.ui.widget;

import android.content.DialogInterface;

public class CancelDismissHandler implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

	public interface CancelDismissCallback {
		public void onCancelled();
		public void onDismissed();
	}

	public CancelDismissHandler(CancelDismissCallback callback) {
		this.callback = callback;
	}

	public void clear() {
		callback = null;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if(callback != null)
			callback.onCancelled();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if(callback != null)
			callback.onDismissed();
	}

	private CancelDismissCallback callback;
}
