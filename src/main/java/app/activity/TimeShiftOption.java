/*
 * Rewrites the EXIF capture-date tags of JPEG images, either shifting each image's own time by a
 * fixed offset or setting one fixed time. loadSettings fills the option fields, and setupPage
 * builds three bound views: the mode radios, the shift button or date/time pickers, and the
 * DateTime checkbox. Before any save, validate copies the mode and chosen time back from those
 * views. For each job, saveImage checks the JPEG marker through writeImage, builds the date
 * string, blanks the other metadata entries, writes to a temporary path through writeMetadata and
 * moves the result to the target.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.guru.rummy.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import lib.file.FileUtils;
import app.metadata.MetadataModel;
import app.filesaver.Template;
import base.settings.SettingsStore;
import lib.exception.LException;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.PickerDialogs;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

/**
 * The shift fields change only when the shift dialog is confirmed, while timeMode and setTime
 * change in validate. saveSettings stores the fields under the same keys loadSettings reads.
 */
public class TimeShiftOption extends ImageSaveTask {

    /**
     * EXIF date layout, with Locale.US keeping the digits ASCII. The date and time buttons print
     * the two halves of this layout, so their joined text parses back with it.
     */
    private final SimpleDateFormat dateFormat2;
    /**
     * Error message rendered once from a template with format set to JPEG, and reused whenever
     * writeImage rejects a file.
     */
    private final String jpegSpec;
    /**
     * Filled with the shift mode's label in validate, and returned as the error when the shift is
     * zero.
     */
    private final Template shiftDescription;
    /**
     * Status text under the checkbox. dateTimeFieldLabel extends it with one more label for when
     * the DateTime tag is also written.
     */
    private final String setTimeLabel;
    private final String dateTimeFieldLabel;

    private String timeMode; // Shift, Set
    private int shiftSign; // 1:plus, -1:minus
    private int shiftDay;
    private int shiftHour;
    private int shiftMinute;
    private int shiftSecond;
    /**
     * Date and time for Set mode in dateFormat2 layout. loadSettings replaces an empty stored
     * value with the current time, and validate rebuilds it from the button text.
     */
    private String setTime;
    /**
     * When true, saveImage also writes the DateTime tag, not just DateTimeOriginal and
     * DateTimeDigitized. The checkbox in setupPage changes it at once on click.
     */
    private boolean includeDateTimeField;

    public TimeShiftOption(Context context, String name, String iconName) {
        super(context, name, iconName);

        this.dateFormat2 = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        {
            // The block keeps the temporary Template local; only the rendered string is kept.
            Template t = new Template(LocaleManager.getString2(context, 23));
            t.setValue("format", "JPEG");
            this.jpegSpec = t.render();
        }
        this.shiftDescription = new Template(LocaleManager.getString2(context, 255));
        this.setTimeLabel   = LocaleManager.getString2(context, 395) + ", " + LocaleManager.getString2(context, 396);
        this.dateTimeFieldLabel = this.setTimeLabel + ", " + LocaleManager.getString2(context, 397);
    }

    @Override
    public void saveSettings(SettingsStore.FilterValues values) {
        values.putString("MetadataTimeMode", this.timeMode);
        values.putInt("MetadataTimeShiftSign", this.shiftSign);
        values.putInt("MetadataTimeShiftDay", this.shiftDay);
        values.putInt("MetadataTimeShiftHour", this.shiftHour);
        values.putInt("MetadataTimeShiftMinute", this.shiftMinute);
        values.putInt("MetadataTimeShiftSecond", this.shiftSecond);
        values.putString("MetadataTimeSetTime", this.setTime);
        values.putBoolean("MetadataTimeIncludeDateTimeField", this.includeDateTimeField);
    }

    @Override
    public void loadSettings(SettingsStore.FilterValues values) {
        // The defaults give a zero plus-shift in Shift mode with no DateTime tag.
        this.timeMode = values.getString("MetadataTimeMode", "Shift");
        this.shiftSign = values.getInt("MetadataTimeShiftSign", 1);
        this.shiftDay = values.getInt("MetadataTimeShiftDay", 0);
        this.shiftHour = values.getInt("MetadataTimeShiftHour", 0);
        this.shiftMinute = values.getInt("MetadataTimeShiftMinute", 0);
        this.shiftSecond = values.getInt("MetadataTimeShiftSecond", 0);
        this.setTime = values.getString("MetadataTimeSetTime", "");
        // An empty or missing stored time becomes the current moment, so setupPage always has a
        // parsable value to show.
        if(this.setTime == null || this.setTime.isEmpty()) {
            Calendar cal = Calendar.getInstance();
            this.setTime = this.dateFormat2.format(cal.getTime());
        }
        this.includeDateTimeField = values.getBoolean("MetadataTimeIncludeDateTimeField", false);
    }

    /**
     * Prints HH:mm:ss, the second half of dateFormat2. For example, 7 h 5 min 9 s gives
     * "07:05:09".
     */
    private void setTimeButtonText(Button v, Calendar calendar) {
        v.setText(String.format(Locale.US, "%02d:%02d:%02d",
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)));
    }

    /**
     * Only checks that the source starts with the JPEG start-of-image bytes 0xFF 0xD8. It writes
     * nothing and returns true to let saveImage go on. A content uri is used when present,
     * otherwise the file path.
     */
    @Override
    protected boolean writeImage(Context context, ImageJob task) {
        // check if this is JPEG format
        InputStream is = null;
        try {
            is = (task.item.uri != null) ?
                    context.getContentResolver().openInputStream(task.item.uri) :
                    new FileInputStream(task.item.path);
            int b1 = is.read();
            int b2 = is.read();
            // read returns -1 at end of stream, so a file shorter than two bytes is rejected as
            // not JPEG.
            if(b1 < 0 || b2 < 0) {
                setErrorMessage(this.jpegSpec);
                return false;
            }
            if(((b1 & 0xff) == 0xff) && ((b2 & 0xff) == 0xd8)) {
                return true;
            } else {
                setErrorMessage(this.jpegSpec);
                return false;
            }
        } catch(FileNotFoundException err_ehandler) {
            err_ehandler.printStackTrace();
            // A missing file gets a localized message instead of the exception text used by the
            // general catch below.
            setErrorMessage(getString(20));
            return false;
        } catch(Exception err_java) {
            err_java.printStackTrace();
            setErrorMessage(err_java.toString());
            return false;
        } finally {
            // Runs on every return path, including the early returns, so an opened stream is
            // always closed.
            try {
                if(is != null) is.close();
            } catch(IOException err_ignore) {
                err_ignore.printStackTrace();
            }
        }
    }

    /**
     * Builds the text for the shift button and the dialog preview, leaving out the day part when
     * it is zero. For example, sign -1, 2 days, 3:04:05 gives " - 2d 03:04:05", and sign 1, 0
     * days, 0:10:00 gives " + 00:10:00". Any sign of zero or above shows as plus.
     */
    private String formatShift(int shiftSign, int shiftDay, int shiftHour, int shiftMinute, int shiftSecond) {
        String signTag = (shiftSign < 0) ? " - " : " + ";
        if(shiftDay > 0) {
            return String.format(Locale.US, "%s%dd %02d:%02d:%02d",
                    signTag, shiftDay, shiftHour, shiftMinute, shiftSecond);
        } else {
            return String.format(Locale.US, "%s%02d:%02d:%02d",
                    signTag, shiftHour, shiftMinute, shiftSecond);
        }
    }

    /**
     * Shows a modal editor for the shift. The sign and picker values stay local to the dialog and
     * reach the fields only when button 0 is pressed, so closing it any other way leaves the
     * option unchanged.
     */
    private void showShiftDialog(Context context, Button btnShift) {
        final MessageDialog dlg = new MessageDialog(context);

        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        // A one-element array, so the click listeners below can change the pending sign from
        // inside anonymous classes.
        int[] intBox_tmpSign = { shiftSign };
        int[] shiftPickerLabelResIds = { 177, 179, 180, 181 };
        NumberPicker[] shiftPickers = new NumberPicker[shiftPickerLabelResIds.length];
        final TextView labelText = ViewUtils.newGravityTextView(context, Gravity.CENTER);
        // Rebuilds the preview label from the pending sign and the four picker values. It reads
        // shiftPickers, so it must not run before the loop below fills the array.
        final Runnable listener = new Runnable() {
            @Override
            public void run() {
                String text = formatShift(intBox_tmpSign[0], shiftPickers[0].getValue(), shiftPickers[1].getValue(),
                        shiftPickers[2].getValue(), shiftPickers[3].getValue());
                labelText.setText(text);
            }
        };

        LinearLayout container1 = new LinearLayout(context);
        container1.setOrientation(LinearLayout.HORIZONTAL);
        container1.setPadding(0, 0, 0, LocaleManager.dpToPx(context, 8));
        rootLayout.addView(container1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams container3Params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        ImageButton plusBtn = ViewUtils.newPlainCompatViewH(context);
        plusBtn.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_plus));
        container1.addView(plusBtn, container3Params);
        ImageButton minusBtn = ViewUtils.newPlainCompatViewH(context);
        minusBtn.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_minus));
        container1.addView(minusBtn, container3Params);
        container1.addView(labelText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2));
        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                plusBtn.setSelected(true);
                minusBtn.setSelected(false);
                intBox_tmpSign[0] = +1;
                listener.run();
            }
        });
        minusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                plusBtn.setSelected(false);
                minusBtn.setSelected(true);
                intBox_tmpSign[0] = -1;
                listener.run();
            }
        });
        // The initial highlight matches the stored sign, with zero counting as plus, as in
        // formatShift and saveImage.
        if(intBox_tmpSign[0] < 0) {
            plusBtn.setSelected(false);
            minusBtn.setSelected(true);
        } else {
            plusBtn.setSelected(true);
            minusBtn.setSelected(false);
        }

        // Any picker change refreshes the preview through the shared runnable.
        NumberPicker.OnValueChangeListener listener2 = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                listener.run();
            }
        };

        LinearLayout container2 = new LinearLayout(context);
        container2.setOrientation(LinearLayout.HORIZONTAL);
        container2.setGravity(Gravity.BOTTOM);
        rootLayout.addView(container2);

        // One column per label id. shiftPickers has the same length, so iCol is also the picker
        // index read by the preview and the commit code.
        int nColumn = shiftPickerLabelResIds.length;
        int margin0 = LocaleManager.dpToPx(context, 8);
        int labelTextSize = ViewUtils.getDefaultSpacing(context);

        LinearLayout.LayoutParams container2Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        for(int iCol = 0; iCol < nColumn; iCol++) {
            LinearLayout col = new LinearLayout(context);
            col.setOrientation(LinearLayout.VERTICAL);
            // no end padding after the last column
            int rightMargin = ((iCol+1) < nColumn) ? margin0 : 0;
            col.setPaddingRelative(0, 0, rightMargin, 0);
            container2.addView(col, container2Params);

            TextView label = ViewUtils.newGravityTextView(context, Gravity.CENTER_HORIZONTAL);
            label.setSingleLine(true);
            label.setText(LocaleManager.getString2(context, shiftPickerLabelResIds[iCol]));
            ViewUtils.setTextSizePx(label, labelTextSize);
            col.addView(label);

            NumberPicker picker = new NumberPicker(context);
            col.addView(picker);
            picker.setOnValueChangedListener(listener2);
            // Column order fixes meaning: 0 is days, 1 hours, 2 minutes and 3 seconds.
            shiftPickers[iCol] = picker;
        }

        // Ranges cap the total at 365 days 23:59:59. saveImage relies on this to keep its int
        // second count from overflowing.
        shiftPickers[0].setMinValue(0); // Day
        shiftPickers[0].setMaxValue(365);
        shiftPickers[0].setValue(this.shiftDay);

        shiftPickers[1].setMinValue(0); // Hour
        shiftPickers[1].setMaxValue(23);
        shiftPickers[1].setValue(this.shiftHour);

        shiftPickers[2].setMinValue(0); // Min
        shiftPickers[2].setMaxValue(59);
        shiftPickers[2].setValue(this.shiftMinute);

        shiftPickers[3].setMinValue(0); // Sec
        shiftPickers[3].setMaxValue(59);
        shiftPickers[3].setValue(this.shiftSecond);

        // Fills the preview once before any user input, since no listener has fired yet.
        listener.run();

        // Per the handler below, button 0 commits and button 1 only closes the dialog.
        dlg.setButtonLabel(1, getString(47));
        dlg.setButtonLabel(0, getString(49));
        dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int which) {
                dialog.dismiss3();
                if(which == 0) {
                    // commit
                    shiftPickers[0].clearFocus();
                    shiftPickers[1].clearFocus();
                    shiftPickers[2].clearFocus();
                    shiftPickers[3].clearFocus();

                    shiftSign = intBox_tmpSign[0];
                    shiftDay = shiftPickers[0].getValue();
                    shiftHour = shiftPickers[1].getValue();
                    shiftMinute = shiftPickers[2].getValue();
                    shiftSecond = shiftPickers[3].getValue();
                    // Refreshes the page's shift button, which is passed in because the dialog has
                    // no other link to it.
                    btnShift.setText(formatShift(shiftSign, shiftDay, shiftHour, shiftMinute, shiftSecond));
                }
            }
        });

        dlg.setCustomView(rootLayout);
        dlg.show();
    }

    /**
     * Calendar months start at 0, hence the +1, so MONTH 0 prints as "01". The result is the
     * yyyy:MM:dd half of dateFormat2.
     */
    private void setDateButtonText(Button v, Calendar calendar) {
        v.setText(String.format(Locale.US, "%04d:%02d:%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * The bindView calls must stay in this order. validate finds the radio group as view 0
     * and the date/time layout as view 1.
     */
    @Override
    public void setupPage(BasePage param, Context context) {
        // Shared weight-1 params for the shift button, the date/time block and the date and time
        // buttons.
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        RadioGroup radioGroup1 = new RadioGroup(context);
        radioGroup1.setOrientation(LinearLayout.HORIZONTAL);
        RadioGroup.LayoutParams layoutParams2 = new RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        RadioButton radioBtn1 = ViewUtils.newStartCenteredCompatView(context);
        // Fixed ids so validate can read the mode and the chosen date and time back from the
        // bound views.
        radioBtn1.setId(1000);
        radioBtn1.setText(LocaleManager.getString2(context, 428));
        radioGroup1.addView(radioBtn1, layoutParams2);
        RadioButton radioBtn2 = ViewUtils.newStartCenteredCompatView(context);
        radioBtn2.setId(2000);
        radioBtn2.setText(LocaleManager.getString2(context, 429));
        radioGroup1.addView(radioBtn2, layoutParams2);
        // Bound first, so validate finds it as view 0.
        param.bindView(radioGroup1);

        LinearLayout rootLayout2 = new LinearLayout(context);
        rootLayout2.setOrientation(LinearLayout.VERTICAL);

        // Shown only in Shift mode. It opens the shift dialog, which updates this button's text
        // when committed.
        final Button btnShift = ViewUtils.newCompatFrameView(context);
        btnShift.setText(formatShift(this.shiftSign, this.shiftDay, this.shiftHour, this.shiftMinute, this.shiftSecond));
        btnShift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShiftDialog(context, btnShift);
            }
        });
        rootLayout2.addView(btnShift, layoutParams1);

        // Holds the Set-mode date, time and now buttons, and is hidden in Shift mode.
        LinearLayout layout2a_rootLayout2 = new LinearLayout(context);
        layout2a_rootLayout2.setOrientation(LinearLayout.VERTICAL);
        rootLayout2.addView(layout2a_rootLayout2, layoutParams1);

        LinearLayout layout2b_layout2a_rootLayout = new LinearLayout(context);
        layout2b_layout2a_rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        layout2a_rootLayout2.addView(layout2b_layout2a_rootLayout);

        // Parses the stored set time. Any failure or null result falls back to the current time,
        // so the buttons always show a value.
        Date date;
        try {
            date = this.dateFormat2.parse(this.setTime);
        } catch(ParseException err_parser) {
            err_parser.printStackTrace();
            date = null;
        } catch(Exception err_java) {
            err_java.printStackTrace();
            date = null;
        }
        if (date == null) {
            date = new Date();
        }
        // One calendar is shared by the date, time and now buttons. Picking only updates the
        // button text, and validate reads that text, not the calendar.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        final Button dateButton = ViewUtils.newCompatFrameView(context);
        dateButton.setId(2100);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires the context to be a BaseActivity. The month is handed over and taken
                // back zero-based, like Calendar.MONTH, so no conversion is needed here.
                PickerDialogs.showDatePickerDialog((BaseActivity) context, new PickerDialogs.DateSetListener() {
                    @Override
                    public void onDateSet(int year, int month, int day) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                        setDateButtonText(dateButton, calendar);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            }
        });
        layout2b_layout2a_rootLayout.addView(dateButton, layoutParams1);

        setDateButtonText(dateButton, calendar);

        final Button timeButton = ViewUtils.newCompatFrameView(context);
        timeButton.setId(2200);
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickerDialogs.showTimePickerDialog((BaseActivity) context, new PickerDialogs.TimeSetListener() {
                    @Override
                    public void onTimeSet(int hour, int minute, int second) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, second);
                        setTimeButtonText(timeButton, calendar);
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
            }
        });
        layout2b_layout2a_rootLayout.addView(timeButton, layoutParams1);

        setTimeButtonText(timeButton, calendar);

        // Resets the shared calendar to now and refreshes both buttons.
        Button btnNowTime = ViewUtils.newCompatFrameView(context);
        btnNowTime.setText(LocaleManager.getString2(context, 430));
        btnNowTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date now = new Date();
                calendar.setTime(now);
                setDateButtonText(dateButton, calendar);
                setTimeButtonText(timeButton, calendar);
            }
        });
        layout2a_rootLayout2.addView(btnNowTime);
        // Bound second, so validate finds it as view 1 and reads the buttons by ids 2100 and 2200.
        param.bindView(rootLayout2);

        LinearLayout rootLayout3 = new LinearLayout(context);
        rootLayout3.setOrientation(LinearLayout.VERTICAL);

        TextView label1 = ViewUtils.newStartAlignedTextView(context);
        label1.setPaddingRelative(LocaleManager.dpToPx(context, 32), 0, 0, 0);
        ViewUtils.setTextSizeRes(label1, R.dimen.base_text_small_size);

        // Updates includeDateTimeField at once on click rather than in validate, and switches the
        // label text to match.
        CheckBox chkUseDateTimeTag = ViewUtils.newStartCenteredView(context);
        Template t = new Template(LocaleManager.getString2(context, 431));
        t.setValue("name", LocaleManager.getString2(context, 397));
        chkUseDateTimeTag.setText(t.render());
        chkUseDateTimeTag.setChecked(this.includeDateTimeField);
        chkUseDateTimeTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                includeDateTimeField = chkUseDateTimeTag.isChecked();
                label1.setText(includeDateTimeField ? dateTimeFieldLabel : setTimeLabel);
            }
        });
        rootLayout3.addView(chkUseDateTimeTag);

        label1.setText(this.includeDateTimeField ? dateTimeFieldLabel : setTimeLabel);
        rootLayout3.addView(label1);
        // Bound third; validate does not read it.
        param.bindView(rootLayout3);

        // Shows only the controls of the checked mode. timeMode itself is set later, in validate.
        final View.OnClickListener listener2 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(radioBtn1.isChecked()) {
                    btnShift.setVisibility(View.VISIBLE);
                    layout2a_rootLayout2.setVisibility(View.GONE);
                } else {
                    btnShift.setVisibility(View.GONE);
                    layout2a_rootLayout2.setVisibility(View.VISIBLE);
                }
            }
        };
        radioBtn1.setOnClickListener(listener2);
        radioBtn2.setOnClickListener(listener2);
        // Any stored mode other than "Set" becomes "Shift" and its radio is checked. The listener
        // is called directly because setChecked does not fire a click listener.
        if("Set".equals(this.timeMode)) {
            radioBtn2.setChecked(true);
            listener2.onClick(radioBtn2);
        } else {
            this.timeMode = "Shift";
            radioBtn1.setChecked(true);
            listener2.onClick(radioBtn1);
        }
    }

    @Override
    public String validate(BasePage param) {
        // Relies on the bind order in setupPage: view 0 is the radio group and view 1 the
        // shift/date block.
        View radioGroup1 = param.findView(0);
        RadioButton radioBtn1 = radioGroup1.findViewById(1000);
        if(radioBtn1.isChecked()) {
            this.timeMode = "Shift";
        } else {
            this.timeMode = "Set";
        }

        View rootLayout2 = param.findView(1);
        Button btnDate = rootLayout2.findViewById(2100);
        Button btnTime = rootLayout2.findViewById(2200);
        // Joins "yyyy:MM:dd" and "HH:mm:ss" with a space, which is exactly the dateFormat2 layout,
        // so Set mode writes the button text unchanged. The text is read even in Shift mode, so
        // saveSettings keeps the Set time.
        this.setTime = btnDate.getText().toString() + ' ' + btnTime.getText().toString();

        // A zero shift would leave the dates as they are, so it is reported as an error message.
        // Null means the settings are accepted, and Set mode always passes.
        if("Shift".equals(this.timeMode) &&
                this.shiftDay == 0 && this.shiftHour == 0 && this.shiftMinute == 0 && this.shiftSecond == 0) {
            this.shiftDescription.setValue("name", this.getString(428));
            return this.shiftDescription.render();
        }

        return null;
    }

    @Override
    protected boolean saveImage(Context context, ImageJob task) {
        // Stops on files that are not JPEG or cannot be opened; writeImage has already set the
        // error message.
        if(!writeImage(context, task)) {
            return false;
        }

        String dateTimeString;
        if("Shift".equals(this.timeMode)) {
            // Uses the capture time, falling back to the file's modification time when the capture
            // time is zero or negative.
            long timeMillis = task.dateTaken;
            if(timeMillis <= 0) {
                timeMillis = task.lastModified;
            }
            // For example, 1 day 2 h 3 min 4 s gives 86400 + 7200 + 180 + 4 = 93784 seconds. The
            // multiply by 1000L below is done in long, giving 93784000 ms.
            int secondAmount = this.shiftDay * 24 * 60 * 60 + this.shiftHour * 60 * 60 + this.shiftMinute * 60 + this.shiftSecond;
            long adjustMillis = secondAmount * 1000L;
            boolean isPlus = this.shiftSign > 0;
            long shiftedTimeMillis = (isPlus ? (timeMillis + adjustMillis) : (timeMillis - adjustMillis));
            // format takes the Number as epoch milliseconds and prints it in the default time
            // zone, in the same layout Set mode uses.
            dateTimeString = this.dateFormat2.format(shiftedTimeMillis);
        } else {
            dateTimeString = this.setTime;
        }

        // After the reset, the two capture-date tags get the new string, and DateTime does only
        // when the checkbox is on. Every other entry is blanked, so only those tags carry a value
        // into writeMetadata.
        task.options.exifWriter.reset();
        for(MetadataModel.MetadataEntry e : task.options.exifWriter.getEntries()) {
            String tag = e.getName();
            if("DateTimeOriginal".equals(tag) || "DateTimeDigitized".equals(tag)) {
                e.setOriginalValue(dateTimeString);
            } else if("DateTime".equals(tag) && this.includeDateTimeField) {
                e.setOriginalValue(dateTimeString);
            } else {
                e.setOriginalValue("");
            }
        }
        // Option values passed to writeMetadata; flags -1L has every bit set.
        task.options.mode = 0;
        task.options.flags = -1L;
        task.options.updateNonEmptyOnly = true;

        // Writes to a second temp path, and only a successful result is moved to the target.
        String tempPath = getSecondTempPath();
        int tempResult = writeMetadata(context, task.item.uri, task.item.path, tempPath, task, false, false, true);
        // A negative result deletes the partial temp file, ignoring a failed delete, and reports
        // error #2. A zero result reports #3 without deleting.
        if(tempResult < 0) {
            try {
                FileUtils.delete2(tempPath);
            } catch(LException ignore) {}
            setErrorMessage(getString(254) + ": #2");
            return false;
        }
        if(tempResult == 0) {
            setErrorMessage(getString(254) + ": #3");
            return false;
        }

        // The result of the move decides whether the job succeeds.
        return moveToTarget(tempPath, task.targetPath, task);
    }

    @Override
    protected Bitmap processBitmap(ImageJob task, Bitmap srcBitmap) {
        // This task does no pixel work, and the shown saveImage never calls this.
        return null;
    }

    @Override
    public boolean preservesIccProfile() {
        return true;
    }
}
