/*
 * Opens the folder picker at the form's current output directory when the folder button is
 * clicked. PickResultHandler receives the choice and updates the shared SaveOptions, button label
 * and overwrite box held here.
 */
package app.activity;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

class PickButtonListener implements View.OnClickListener
{
	final BaseActivity activity;
	final SaveOptions options;
	final Button pathButton;
	final CheckBox overwriteBox;

	PickButtonListener(BatchTaskView view, BaseActivity activity, SaveOptions options,
		Button pathButton, CheckBox overwriteBox)
	{
		this.activity = activity;
		this.options = options;
		this.pathButton = pathButton;
		this.overwriteBox = overwriteBox;
	}

	@Override
	public void onClick(View v)
	{
		FilePicker.pickFolder(activity, options.directory, new PickResultHandler(this));
	}
}
