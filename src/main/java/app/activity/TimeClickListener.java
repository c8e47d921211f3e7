/*
 * Opens a time picker seeded from the shared calendar's hour, minute and second. The chosen time
 * comes back through TimeSetCallback, which updates this same calendar and button.
 */
package app.activity;

import android.view.View;
import android.widget.Button;

import java.util.Calendar;

import lib.ui.widget.PickerDialogs;

class TimeClickListener implements View.OnClickListener {
	final MetadataEditorPage page;
	final Calendar calendar;
	final Button timeButton;

	TimeClickListener(MetadataEditorPage page, Calendar calendar, Button timeButton) {
		this.page = page;
		this.calendar = calendar;
		this.timeButton = timeButton;
	}

	@Override
	public void onClick(View v) {
		PickerDialogs.showTimePickerDialog(
			page.host,
			new TimeSetCallback(this),
			calendar.get(Calendar.HOUR_OF_DAY),
			calendar.get(Calendar.MINUTE),
			calendar.get(Calendar.SECOND));
	}
}
