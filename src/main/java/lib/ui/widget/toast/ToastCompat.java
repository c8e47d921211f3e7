package lib.ui.widget.toast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * Toast for API 25 and below, where showing a toast whose window token has gone stale (the app
 * was busy while the toast was queued) throws WindowManager.BadTokenException from the toast's
 * own handler. The toast's internal handler is wrapped so that exception only drops the toast.
 */
public final class ToastCompat {

	private ToastCompat() {
	}

	public static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = Toast.makeText(context, text, duration);
		if (Build.VERSION.SDK_INT <= 25) {
			guardHandler(toast);
		}
		return toast;
	}

	/**
	 * Wraps the handler of the toast's TN so a BadTokenException while showing is dropped.
	 */
	private static void guardHandler(Toast toast) {
		try {
			Field tnField = Toast.class.getDeclaredField("mTN");
			tnField.setAccessible(true);
			Object tn = tnField.get(toast);
			Field handlerField = tn.getClass().getDeclaredField("mHandler");
			handlerField.setAccessible(true);
			final Handler impl = (Handler) handlerField.get(tn);
			handlerField.set(tn, new Handler(impl.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					try {
						impl.handleMessage(msg);
					} catch (WindowManager.BadTokenException e) {
						// The window token is gone: the toast is simply not shown.
					}
				}
			});
		} catch (Throwable t) {
			// Internal layout differs: nothing to guard.
		}
	}
}
