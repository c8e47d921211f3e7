/*
 * Opens a date picker seeded from the shared calendar's year, month and day. The chosen date comes
 * back through DateSetCallback, which updates this same calendar and button.
 */
package app.activity;

import android.view.View;
import android.widget.Button;

import java.util.Calendar;

import lib.ui.widget.PickerDialogs;

class DateClickListener implements View.OnClickListener {
	final MetadataEditorPage page;
	final Calendar calendar;
	final Button dateButton;

	DateClickListener(MetadataEditorPage page, Calendar calendar, Button dateButton) {
		this.page = page;
		this.calendar = calendar;
		this.dateButton = dateButton;
	}

	@Override
	public void onClick(View v) {
		PickerDialogs.showDatePickerDialog(
			page.host,
			new DateSetCallback(this),
			calendar.get(Calendar.YEAR),
			calendar.get(Calendar.MONTH),
			calendar.get(Calendar.DAY_OF_MONTH));
	}
}
