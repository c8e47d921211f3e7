/*
 * Builds two picker dialogs that report the user's choice through small callback interfaces. A
 * date is chosen in a platform DatePickerDialog hosted in a DialogFragment. showDatePickerDialog
 * puts year, month and day into the fragment's arguments, attaches the listener and shows the
 * fragment, and onCreateDialog reads those arguments back when the dialog is built. A time is
 * chosen in a MessageDialog whose custom view holds three NumberPickers for hours, minutes and
 * seconds, under a header that shows the formatted time. The caller's listener is called only on
 * confirmation: through onDateSet from the platform dialog, or through button 0 of the time
 * dialog.
 */
package lib.ui.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.guru.rummy.R;

import java.text.DateFormat;
import java.util.Calendar;

import app.res.LocaleManager;

public class PickerDialogs {

    /**
     * Receives the chosen date with the month passed on exactly as DatePickerDialog reports it,
     * which the platform counts from 0.
     */
    public interface DateSetListener {
        void onDateSet(int year, int month, int day);
    }


    /**
     * Picker dialog to choose a date.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        /**
         * Kept only on the fragment instance, not in its arguments; it stays null unless
         * setDateSetListener was called, and onDateSet then does nothing.
         */
        private DateSetListener dateSetListener;

        public void setDateSetListener(DateSetListener listener) {
            dateSetListener = listener;
        }

        /**
         * Requires the arguments to be set before the dialog is built, as showDatePickerDialog
         * does; a missing key gives 0 from getInt. The fragment itself is passed as the platform
         * callback, so the result comes back through onDateSet below.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // retrieve the date
            final Bundle args = getArguments();
            final int year = args.getInt("year");
            final int month = args.getInt("month");
            final int day = args.getInt("day");

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(requireActivity(), LocaleManager.getDialogStyle(requireActivity()), this, year, month, day);
        }

        /**
         * Forwards the platform result unchanged to the stored listener, if there is one.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (dateSetListener != null) {
                dateSetListener.onDateSet(year, month, day);
            }
        }
    }

    /**
     * Stores the initial date under the same keys that onCreateDialog reads, attaches the listener
     * and shows the fragment under the tag datePicker. The month is passed through untouched, so
     * callers give it counted from 0, e.g. 0 for the first month of the year.
     */
    static public void showDatePickerDialog(AppCompatActivity activity, DateSetListener listener, int year, int month, int day) {
        DialogFragment newFragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        newFragment.setArguments(args);

        ((DatePickerFragment)newFragment).setDateSetListener(listener);
        newFragment.show(activity.getSupportFragmentManager(), "datePicker");
    }

    /**
     * Receives hours from 0 to 23 and minutes and seconds from 0 to 59, as limited by the picker
     * ranges in showTimePickerDialog.
     */
    public interface TimeSetListener {
        void onTimeSet(int hours, int minutes, int seconds);
    }

    /**
     * Shows a time picker dialog.
     *
     * @param activity    Current activity.
     * @param listener    Listener.
     * @param hours       Time hour value.
     * @param minutes     Time minutes value.
     * @param seconds     Time seconds value.
     */
    static public void showTimePickerDialog(AppCompatActivity activity, TimeSetListener listener, int hours, int minutes, int seconds) {
        final MessageDialog dlg = new MessageDialog(activity);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);

        // String ids passed to LocaleManager.getString2 for the three column captions. Their order
        // fixes the column order, and the pickers in numbers use the same index: 0 for hours, 1
        // for minutes and 2 for seconds.
        final int[] captions = {
                179,
                180,
                181
        };

        final NumberPicker[] numbers = new NumberPicker[captions.length];
        int count = captions.length;

        // 8 dp converted to pixels and reused as the header padding, the row padding and the gap
        // between columns.
        int defPad = LocaleManager.dpToPx(activity, 8);

        //
        // captions row
        //

        final androidx.appcompat.widget.AppCompatTextView header = ViewUtils.newGravityTextView(activity, Gravity.CENTER_HORIZONTAL);
        // The header spans the full dialog width and shows the formatted time; changeListener
        // rewrites it on every picker change.
        header.setPadding(defPad, defPad, defPad, defPad);
        header.setBackgroundColor(LocaleManager.getColorCompat(activity, R.color.common_mask_low));
        root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        //
        // pickers
        //

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.BOTTOM);
        row.setPadding(defPad, defPad, defPad, defPad);
        root.addView(row);

        // calendar keeps the current date, and only its hour, minute and second are overwritten.
        // format renders them in the medium time style of the locale returned by LocaleManager.
        final Calendar calendar = Calendar.getInstance();
        final DateFormat format = DateFormat.getTimeInstance(DateFormat.MEDIUM, LocaleManager.getLocale(activity));

        // Shared by all three pickers; it ignores which picker changed and rebuilds the time from
        // all three current values. For example, values 9, 5 and 30 set 09:05:30 on the calendar
        // before formatting.
        final NumberPicker.OnValueChangeListener changeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                calendar.set(Calendar.HOUR_OF_DAY, numbers[0].getValue());
                calendar.set(Calendar.MINUTE, numbers[1].getValue());
                calendar.set(Calendar.SECOND, numbers[2].getValue());

                // show updated time
                header.setText(format.format(calendar.getTime()));
            }
        };

        int defaultFontSize = ViewUtils.getDefaultSpacing(activity);

        // One LayoutParams with weight 1 is shared by every column, so the three columns split the
        // spare row width equally.
        LinearLayout.LayoutParams columnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        columnLp.weight = 1f;

        for (int i = 0; i < count; i++) {
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);
            // A relative end padding separates the columns; the last column gets none, so only the
            // row padding bounds it.
            column.setPaddingRelative(0, 0, i + 1 < count ? defPad : 0, 0);
            row.addView(column, columnLp);

            androidx.appcompat.widget.AppCompatTextView tv = ViewUtils.newGravityTextView(activity, Gravity.CENTER_HORIZONTAL);
            tv.setSingleLine(true);
            tv.setText(LocaleManager.getString2(activity, captions[i]));
            ViewUtils.setTextSizePx(tv, defaultFontSize);
            column.addView(tv);

            NumberPicker picker = new NumberPicker(activity);
            column.addView(picker);

            picker.setOnValueChangedListener(changeListener);
            // Stored by index so that changeListener and the confirm button can read the values
            // back.
            numbers[i] = picker;
        }

        // initialize
        numbers[0].setMinValue(0);
        // Each range is set after the loop and before the value, because NumberPicker keeps its
        // value within the current range.
        numbers[0].setMaxValue(23);
        numbers[0].setValue(hours);

        numbers[1].setMinValue(0);
        numbers[1].setMaxValue(59);
        numbers[1].setValue(minutes);

        numbers[2].setMinValue(0);
        numbers[2].setMaxValue(59);
        numbers[2].setValue(seconds);

        // Called once by hand so the header shows the initial time at once; the programmatic
        // setValue calls above do not notify the listener.
        changeListener.onValueChange(numbers[0], numbers[0].getValue(), numbers[0].getValue());

        // Both buttons get their labels from string ids; only button 0 applies the selection in
        // the click handler.
        dlg.setButtonLabel(1, LocaleManager.getString2(activity, 47));
        dlg.setButtonLabel(0, LocaleManager.getString2(activity, 49));
        dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog w, int buttonId) {
                // The dialog is dismissed for every button; the pickers can still be read
                // afterwards.
                w.dismiss3();

                // button 0 applies the selection
                if (buttonId == 0) {
                    // set the selected time
                    numbers[0].clearFocus();
                    numbers[1].clearFocus();
                    numbers[2].clearFocus();
                    // Clearing focus on all three pickers first commits any value typed into a
                    // picker's text field, so getValue returns it.
                    listener.onTimeSet(numbers[0].getValue(), numbers[1].getValue(), numbers[2].getValue());
                }
            }
        });
        dlg.setCustomView(root);
        dlg.setPaddingMode(0);
        dlg.show();
    }
}
