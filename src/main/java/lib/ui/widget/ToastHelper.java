package lib.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.widget.Toast;

import app.res.LocaleManager;
import lib.ui.widget.toast.ToastCompat;

/**
 * Toast helper that uses a compat toast below API 26,
 * and shows the toast on the UI thread when given an activity
 */
public class ToastHelper
{
	/**
	 * Below API 26 ToastCompat builds the toast. Either way it is centred on screen.
	 */
	private static void showToast(Context context, String message, int duration)
	{
		Toast toast = null;
		if (Build.VERSION.SDK_INT < 26)
		{
			toast = ToastCompat.makeText(context, message, duration);
		}
		else
		{
			toast = Toast.makeText(context, message, duration);
		}
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/* Show a Toast, on the UI thread when the context is an activity */
	private static void showToastOnUiThread(Context context, final String message, final int duration)
	{
		// For an activity, the toast is posted through runOnUiThread, which runs at once if
		// already on the UI thread. Both branches show it with the application context.
		if (context instanceof Activity)
		{
			// Show from activity context
			final Context appContext = context.getApplicationContext();
			Activity activity = (Activity)context;
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Failures are printed, never passed to the caller.
					try
					{
						showToast(appContext, message, duration);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		else
		{
			// Show directly using the application context
			Context applicationContext = context.getApplicationContext();
			try
			{
				showToast(applicationContext, message, duration);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/* Method that should be called from a context, show a Toast on UI thread */
	public static void showToastResId(Context context, int resId, boolean isLongToast)
	{
		// Get string to show
		String toastMsg = LocaleManager.getString2(context, resId);
		showToastOnUiThread(context, toastMsg, isLongToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
	}
}
