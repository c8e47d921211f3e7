/*
 * Fills the width and height fields of a CanvasResizeClickListener with the pixel size picked in
 * ManualSizeDialog, then moves each field's cursor to the end of its new text.
 */
package app.activity;

import app.activity.imageoptions.ManualSizeDialog;
import lib.ui.widget.ViewUtils;

class CanvasResizeCallback implements ManualSizeDialog.PairListener
{
	final CanvasResizeClickListener clickListener;

	CanvasResizeCallback(CanvasResizeClickListener clickListener)
	{
		this.clickListener = clickListener;
	}

	@Override
	public void onSizeChosen(int newWidth, int newHeight)
	{
		clickListener.widthInput.setText("" + newWidth);
		clickListener.heightInput.setText("" + newHeight);
		ViewUtils.moveCursorToEnd(clickListener.widthInput);
		ViewUtils.moveCursorToEnd(clickListener.heightInput);
	}
}
