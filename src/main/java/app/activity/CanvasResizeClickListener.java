/*
 * Click handler for the plus button in the canvas-size dialog: it reads the two size fields, opens
 * ManualSizeDialog's pixel-size picker seeded with them, and a CanvasResizeCallback writes the
 * chosen size back into the same fields.
 */
package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import app.activity.imageoptions.ManualSizeDialog;
import lib.ui.widget.ViewUtils;

class CanvasResizeClickListener implements View.OnClickListener
{
	final EditText widthInput;
	final EditText heightInput;
	final Context context;

	CanvasResizeClickListener(ObjectEditorPanel outer,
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
		ManualSizeDialog.showPixelSizeDialog(context, w, h, new CanvasResizeCallback(this));
	}
}
