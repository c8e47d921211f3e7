/*
 * Writes a picked date into the calendar held by its DateClickListener and relabels that
 * listener's date button, so later picks and the dialog's buttons read the new date.
 */
package app.activity;

import java.util.Calendar;

import lib.ui.widget.PickerDialogs;

class DateSetCallback implements PickerDialogs.DateSetListener {
	final DateClickListener listener;

	DateSetCallback(DateClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
		listener.calendar.set(Calendar.YEAR, year);
		listener.calendar.set(Calendar.MONTH, monthOfYear);
		listener.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		listener.page.showDate(listener.dateButton, listener.calendar);
	}
}
