package lib.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.guru.rummy.R;

import app.res.LocaleManager;

/**
 * Simple progress dialog that is registered with the host's task manager while shown.
 */
public class ProgressTask implements Dismissible, CancelDismissHandler.CancelDismissCallback
{
	// === Interfaces ===
	public interface CancelListener
	{
		public void onCancel(ProgressTask task);
	}

	public interface DismissListener
	{
		public void onDismiss(ProgressTask task);
	}

	// === Members ===
	protected Context context;
	private CancelDismissHandler dialogListener;
	private ProgressDialog dialog;
	private boolean cancelable;
	private CharSequence message;
	private DismissListener dismissListener;
	private CancelListener cancelListener;

	// === Implementation ===
	public ProgressTask(Context context)
	{
		this.cancelable = false;
		this.context = context;
	}

	public void setMessage(CharSequence message)
	{
		this.message = message;
	}

	// === CancelDismissCallback Implementation ===
	@Override
	public void onCancelled()
	{
		if (cancelListener != null)
		{
			cancelListener.onCancel(this);
		}
	}

	/**
	 * Runs when the dialog is dismissed by any path. It drops the handler, notifies the listener
	 * (its exceptions are printed, not thrown), then unregisters from the task manager.
	 */
	@Override
	public void onDismissed()
	{
		// Clean up the listeners (to avoid leaks)
		if (dialogListener != null)
		{
			dialogListener.clear();
			dialogListener = null;
		}

		// Notify listener
		if (dismissListener != null)
		{
			try
			{
				dismissListener.onDismiss(this);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Remove from task manager
		PendingTaskManager.removeTask(context, this);
	}

	// === Dismissable Implementation ===
	@Override
	public boolean handleBack()
	{
		// Always true, so removeInactive never dismisses a progress task.
		return true;
	}

	/**
	 * Cancel is reported before the dialog closes, and listener exceptions are swallowed.
	 * dismiss() routes here, so a dismissal by the task manager counts as a cancel.
	 */
	public void cancelAndDismiss()
	{
		if (cancelListener != null)
		{
			try
			{
				cancelListener.onCancel(this);
			}
			catch (Exception e)
			{
			}
		}
		dismissDialog();
	}

	@Override
	public void dismiss()
	{
		cancelAndDismiss();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	/**
	 * Called from the worker thread in runWithProgress too. The reference is dropped either way,
	 * so a second call does nothing.
	 */
	public void dismissDialog()
	{
		ProgressDialog current;
		synchronized (this)
		{
			current = dialog;
			dialog = null;
		}
		if (current != null)
		{
			if (current.isShowing())
			{
				current.dismiss();
			}
		}
	}

	/**
	 * The old handler is cleared before being replaced, so events from an earlier dialog no longer
	 * reach this task. Registered with flag false, so dismissUnshown leaves it alone but
	 * dismissAll closes it.
	 */
	public void showDialog()
	{
		// Clear existing listener (if exists)
		if (dialogListener != null)
		{
			dialogListener.clear();
		}

		// Create the listener for the dialog's cancel and dismiss events
		dialogListener = new CancelDismissHandler(this);

		// Create and show the progress dialog
		dialog = new ProgressDialog(context);
		dialog.setMessageText(message);
		dialog.setCancelable(cancelable);
		// The cancel callback is only wired when the dialog is cancelable.
		if (cancelable)
		{
			dialog.setOnCancelListener(dialogListener);
		}

		dialog.setOnDismissListener(dialogListener);
		dialog.show();

		// All done
		PendingTaskManager.addTask(context, this, false);
	}

	public void setDismissListener(DismissListener dismissListener)
	{
		this.dismissListener = dismissListener;
	}

	/**
	 * A null runnable shows nothing. Otherwise the dialog is shown on the calling thread and the
	 * runnable runs on a new thread after the delay. The dialog is closed even if the runnable
	 * throws or the sleep is interrupted.
	 */
	public void runWithProgress(final Runnable runnable, final long delay)
	{
		if (runnable == null)
		{
			// Do nothing
			return;
		}

		// Show the dialog
		showDialog();

		// Run the runnable in a seperate thread
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				// Wait for the given delay before running
				if (delay > 0)
				{
					try
					{
						Thread.sleep(delay);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}

				// Run the runnable
				try
				{
					runnable.run();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// Close the dialog
				dismissDialog();
			}
		};

		// Start the thread
		thread.start();
	}

	public void runWithProgress(Runnable runnable)
	{
		runWithProgress(runnable, 0);
	}

	// === The progress dialog ===
	private static class ProgressDialog extends androidx.appcompat.app.AppCompatDialog
	{
		private TextView messageView;

		public ProgressDialog(Context context)
		{
			super(context, LocaleManager.getDialogStyle(context));

			Context dialogContext = getContext();
			LinearLayout contentView = (LinearLayout)LayoutInflater.from(dialogContext).inflate(R.layout.widget_progress, null);
			LocaleManager.forceViewLtr(contentView);
			this.messageView = (TextView)contentView.findViewById(R.id.message);
			this.setContentView(contentView);
			ViewUtils.setFullscreen(context, this);
		}

		public void setMessageText(CharSequence text)
		{
			// Null text hides the message line. Nothing here makes it visible again.
			if (text != null)
			{
				messageView.setText(text);
			}
			else
			{
				messageView.setVisibility(View.GONE);
			}
		}
	}
}
