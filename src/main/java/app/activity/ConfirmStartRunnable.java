/*
 * Holds everything needed to start a batch task from the settings dialog and, when run, asks the
 * user to confirm first. Confirming runs StartRunnable, which reads these fields back to close the
 * dialog, clear the save-on-dismiss flag and call BatchTaskView.startTask.
 */
package app.activity;

import java.util.ArrayList;

import app.activity.imageoptions.AlertDialogs;
import base.settings.SettingsStore.FilterValues;
import lib.ui.widget.MessageDialog;
import app.res.LocaleManager;

class ConfirmStartRunnable implements Runnable
{
	final BaseActivity activity;
	final FilterValues history;
	final BatchTaskView owner;
	final MessageDialog dialog;
	final SaveOptions options;
	final ImageSaveTask task;
	final ArrayList list;
	final String taskKey;
	/**
	 * The same array the settings dialog's dismiss callback reads; StartRunnable clears element 0.
	 */
	final boolean[] saveOnDismiss;

	ConfirmStartRunnable(BatchTaskView owner, BaseActivity activity, MessageDialog dialog,
		boolean[] saveOnDismiss, ImageSaveTask task, ArrayList list, SaveOptions options,
		String taskKey, FilterValues history)
	{
		this.owner = owner;
		this.activity = activity;
		this.dialog = dialog;
		this.saveOnDismiss = saveOnDismiss;
		this.task = task;
		this.list = list;
		this.options = options;
		this.taskKey = taskKey;
		this.history = history;
	}

	@Override
	public void run()
	{
		AlertDialogs.showConfirmDialog(activity, LocaleManager.getString2(activity, 250),
			LocaleManager.getString2(activity, 55),
			LocaleManager.getString2(activity, 47), null,
			new StartRunnable(this), "Batch.ConfirmStart");
	}
}
