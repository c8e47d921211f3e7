/*
 * Receives the size chosen in ManualSizeDialog's size picker and writes width and height into the
 * fields held by its CanvasSizeClickListener, each formatted by UnitConverter for the chosen unit
 * index, with the cursors moved to the end.
 */
package app.activity;

import app.activity.imageoptions.ManualSizeDialog;
import app.format.UnitConverter;
import lib.ui.widget.ViewUtils;

class CanvasSizeValuesListener implements ManualSizeDialog.SizeListener
{
	final CanvasSizeClickListener clickListener;

	CanvasSizeValuesListener(CanvasSizeClickListener clickListener)
	{
		this.clickListener = clickListener;
	}

	@Override
	public void onSizeSelected(float width, float height, int unitIndex)
	{
		clickListener.widthInput.setText(UnitConverter.formatValueShort(width, unitIndex));
		clickListener.heightInput.setText(UnitConverter.formatValueShort(height, unitIndex));
		ViewUtils.moveCursorToEnd(clickListener.widthInput);
		ViewUtils.moveCursorToEnd(clickListener.heightInput);
	}
}
