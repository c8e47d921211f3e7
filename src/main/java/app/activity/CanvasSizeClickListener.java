/*
 * Click handler for the preset button in the canvas-size dialog: it reads the two size fields,
 * with unparsable text read as 0, and opens ManualSizeDialog's size picker, whose result
 * CanvasSizeValuesListener writes back into those fields.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import app.activity.imageoptions.ManualSizeDialog;
import lib.ui.widget.ViewUtils;

class CanvasSizeClickListener implements View.OnClickListener
{
	final EditText widthInput;
	final EditText heightInput;
	final Context context;

	CanvasSizeClickListener(ObjectEditorPanel outer,
		EditText widthInput, EditText heightInput, Context context)
	{
		this.widthInput = widthInput;
		this.heightInput = heightInput;
		this.context = context;
	}

	@Override
	public void onClick(View v)
	{
		int w = ViewUtils.parseIntOrDefault(widthInput, 0);
		int h = ViewUtils.parseIntOrDefault(heightInput, 0);
		ManualSizeDialog.showSizeDialog(context, w, h, 0, 0, new CanvasSizeValuesListener(this));
	}
}
