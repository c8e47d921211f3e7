/*
 * Applies a folder chosen through FilePicker.pickFolder to the batch form: it stores the folder in
 * SaveOptions.directory, shows its display path on the button and sets the overwrite box's
 * visibility.
 */
package app.activity;

import android.view.View;

class PickResultHandler implements FilePicker.StringCallback
{
	final PickButtonListener outer;

	PickResultHandler(PickButtonListener parent)
	{
		this.outer = parent;
	}

	@Override
	public void onResult(String path)
	{
		outer.options.directory = path;
		outer.pathButton.setText(StorageHelper.getDisplayPath(outer.activity,
				outer.options.directory));
		if ( StorageHelper.isContentPath(outer.options.directory) )
		{
			outer.overwriteBox.setVisibility(View.GONE); // no overwrite option for content paths
		}
		else
		{
			outer.overwriteBox.setVisibility(View.VISIBLE);
		}
	}
}
