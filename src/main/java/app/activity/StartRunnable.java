/*
 * Runs once the user confirms the start. It closes the settings dialog, clears the flag so that
 * the dialog's dismiss callback, if it hasn't run yet, skips its history save, and calls
 * startTask.
 */
package app.activity;

class StartRunnable implements Runnable
{
	final ConfirmStartRunnable outer;

	StartRunnable(ConfirmStartRunnable parent)
	{
		this.outer = parent;
	}

	@Override
	public void run()
	{
		outer.dialog.dismiss();
		outer.saveOnDismiss[0] = false;
		outer.owner.startTask(outer.task, outer.list, outer.options, outer.taskKey, outer.history);
	}
}
