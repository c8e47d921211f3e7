/*
 * Writes a picked time into the calendar held by its TimeClickListener and relabels that
 * listener's time button, so later picks and the dialog's buttons read the new time.
 */
package app.activity;

import java.util.Calendar;

import lib.ui.widget.PickerDialogs;

class TimeSetCallback implements PickerDialogs.TimeSetListener {
	final TimeClickListener listener;

	TimeSetCallback(TimeClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onTimeSet(int hourOfDay, int minute, int second) {
		listener.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		listener.calendar.set(Calendar.MINUTE, minute);
		listener.calendar.set(Calendar.SECOND, second);
		listener.page.showTime(listener.timeButton, listener.calendar);
	}
}
