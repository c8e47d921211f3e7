/*
 * Delivers request results to the nearest ResultListener in a context chain, found by unwrapping
 * ContextWrapper base contexts until a listener appears. If none is found, the result is dropped
 * without notice. Only onResult is dispatched here, keyed by either an int or a String.
 */
package lib.ui.widget;

import android.content.Context;
import android.content.ContextWrapper;

public class ResultDispatcher
{
	private static ResultListener findResultListener(Context context)
	{
		// Look for a result listener
		Context actContext = context;
		while (actContext != null)
		{
			if (actContext instanceof ResultListener)
			{
				return (ResultListener)actContext;
			}
			else if (!(actContext instanceof ContextWrapper))
			{
				return null;
			}
			else
			{
				ContextWrapper ctxWrapper = (ContextWrapper)actContext;
				actContext = ctxWrapper.getBaseContext();
			}
		}

		return null;
	}

	public static void dispatchResult(Context context, int requestKey, boolean isCanceled)
	{
		ResultListener resultListener = findResultListener(context);
		if (resultListener != null)
		{
			resultListener.onResult(requestKey, isCanceled);
		}
	}

	public static void dispatchResult(Context context, String requestKey, boolean isCanceled)
	{
		ResultListener resultListener = findResultListener(context);
		if (resultListener != null)
		{
			resultListener.onResult(requestKey, isCanceled);
		}
	}

	/**
	 * Shows text number id in the dialog through showMessageByRes.
	 */
	public static void showMessage(MessageDialog dialog, int id, boolean linkify)
	{
		dialog.showMessageByRes(id, linkify);
	}
}
