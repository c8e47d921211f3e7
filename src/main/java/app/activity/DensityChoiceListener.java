/*
 * Applies a choice from DensityClickListener's unit list: stores the typed number into the shared
 * DimensionValue, converts it to unit 1 or 2, then writes the result back to the field and
 * refreshes the unit button.
 */
package app.activity;

import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;

class DensityChoiceListener implements MessageDialog.ChoiceListener {
	final DensityClickListener owner;

	DensityChoiceListener(DensityClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onChoiceSelected(MessageDialog dialog, int value) {
		dialog.dismiss();
		owner.dimension.setValueUnit(ViewUtils.parseIntOrDefault(owner.valueField, 0), owner.dimension.getUnit());
		if (value == 0) {
			owner.dimension.convertUnit(1);
		} else if (value == 1) {
			owner.dimension.convertUnit(2);
		}
		owner.valueField.setText("" + owner.dimension.getValue());
		XmpOptionsPanel.updateDensityButton(owner.button, owner.layout, owner.dimension);
	}
}
