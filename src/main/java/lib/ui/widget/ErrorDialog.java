package lib.ui.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.log.LogHelper;
import app.res.LocaleManager;
import lib.exception.LException;

/**
 * Shows an error or message from any context and any thread: the ResultListener found up the
 * context's wrapper chain (the activity) gets onError, which shows the dialog on its UI thread.
 * Without a listener (e.g. an application context) the message goes to a toast.
 */
public class ErrorDialog {

	private ErrorDialog() {
	}

	private static ResultListener findResultListener(Context context) {
		Context c = context;
		while (c != null) {
			if (c instanceof ResultListener) {
				return (ResultListener) c;
			}
			if (!(c instanceof ContextWrapper)) {
				return null;
			}
			c = ((ContextWrapper) c).getBaseContext();
		}
		return null;
	}

	/**
	 * @param stringNo text number of the message (LocaleManager.getString2)
	 * @param details  extra text shown under the message, or null
	 * @param e        the cause, or null
	 */
	public static void show(Context context, int stringNo, String details, LException e) {
		ResultListener listener = findResultListener(context);
		if (listener != null) {
			listener.onError(stringNo, details, e);
		} else {
			showToast(context, LocaleManager.getString2(context, stringNo), details);
		}
	}

	public static void show(Context context, String message, String details, LException e) {
		ResultListener listener = findResultListener(context);
		if (listener != null) {
			listener.onError(message, details, e);
		} else {
			showToast(context, message, details);
		}
	}

	private static void showToast(final Context context, String message, String details) {
		final String text = (details != null && !details.isEmpty()) ? message + "\n" + details : message;
		LogHelper.error(ErrorDialog.class, "no result listener: " + text);
		if (context == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
}
