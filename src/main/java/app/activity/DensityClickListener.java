/*
 * Opens a two-item unit list when the density unit button is tapped, preselected from the unit of
 * the shared DimensionValue. The choice is applied by DensityChoiceListener, which reads this
 * object's fields. The single dialog button only dismisses, leaving the value unchanged.
 */
package app.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.metadata.DimensionValue;
import app.format.UnitConverter;
import lib.ui.widget.MessageDialog;
import app.res.LocaleManager;

import java.util.ArrayList;

final class DensityClickListener implements View.OnClickListener {
	final BaseActivity activity;
	final DimensionValue dimension;
	final EditText valueField;
	final Button button;
	final FrameLayout layout;

	DensityClickListener(BaseActivity activity, DimensionValue dimension, EditText valueField, Button button, FrameLayout layout) {
		this.activity = activity;
		this.dimension = dimension;
		this.valueField = valueField;
		this.button = button;
		this.layout = layout;
	}

	@Override
	public void onClick(View view) {
		MessageDialog dialog = new MessageDialog(activity);
		dialog.setButtonLabel(1, LocaleManager.getString2(activity, 47));

		ArrayList<MessageDialog.ChoiceItem> list = new ArrayList<>();
		String label = UnitConverter.unitLabel(activity, 0);
		list.add(new MessageDialog.ChoiceItem(label + '/' + UnitConverter.unitLabel(activity, 1)));
		list.add(new MessageDialog.ChoiceItem(label + '/' + UnitConverter.unitLabel(activity, 3)));
		// Unit 2 maps to the second item; every other unit, including 0, preselects the first.
		int index = (dimension.getUnit() == 2) ? 1 : 0;
		dialog.setItemList(list, index);
		dialog.setChoiceListener(new DensityChoiceListener(this));
		dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
			@Override
			public void onButtonClicked(MessageDialog dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
