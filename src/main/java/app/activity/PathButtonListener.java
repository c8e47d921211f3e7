/*
 * Opens a folder picker when the save dialog's folder button is clicked, starting at the dialog's
 * current dirPath. It hands the result to a PathChosenListener, which reads this listener's
 * dialog, button, context and checkbox.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

class PathButtonListener implements View.OnClickListener
{
	final Button button;
	final Context context;
	final CheckBox checkBox;
	final SaveAsDialog dialog;

	PathButtonListener(SaveAsDialog saveAsDialog, Button button, Context context, CheckBox checkBox) {
		dialog = saveAsDialog;
		this.button = button;
		this.context = context;
		this.checkBox = checkBox;
	}

	@Override
	public void onClick(View v) {
		// The dialog's context is cast because pickFolder takes a BaseActivity; a context of any
		// other type throws ClassCastException here.
		BaseActivity activity = (BaseActivity)dialog.getContext();
		FilePicker.pickFolder(activity, dialog.dirPath, new PathChosenListener(this));
	}
}
