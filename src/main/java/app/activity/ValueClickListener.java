/*
 * Handles the plus button beside the filename field by opening the filename token picker. The
 * DataHandler it passes uses the field and SaveOptions kept here to insert tokens and set the
 * serial number.
 */
package app.activity;

import android.view.View;

import com.google.android.material.textfield.TextInputEditText;

import app.activity.imageoptions.FilenameTemplate;

class ValueClickListener implements View.OnClickListener
{
	final TextInputEditText textField;
	final BaseActivity activity;
	final SaveOptions options;

	ValueClickListener(BatchTaskView view, BaseActivity activity, SaveOptions options, TextInputEditText editText)
	{
		this.activity = activity;
		this.options = options;
		this.textField = editText;
	}

	@Override
	public void onClick(View v)
	{
		FilenameTemplate.showTokenPicker(activity, new DataHandler(this));
	}
}
