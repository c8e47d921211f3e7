/*
 * Shows a dialog for editing one integer from a RangeSource, with a text field, a slider, step
 * buttons, a reset-to-default action and a line describing the range. The text field holds the
 * working value: its watcher pushes every edit into the slider and the range text, while slider
 * drags and the step buttons write back into it. Nothing reaches the source until button 0 is
 * pressed. The parsed text is then clamped to the source's bounds, passed to setValue and followed
 * by the optional runAfter callback.
 */
package app.activity.imageoptions;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;

import com.guru.rummy.R;

import app.res.LocaleManager;

import lib.ui.widget.MessageDialog;
import lib.ui.widget.LSlider;
import lib.ui.widget.ViewUtils;

public class RangeDialog {

    /**
     * Supplies bounds, the default and the current value, receives the confirmed value, and
     * formats numbers for display. Returning null or the plain number from formatValue selects the
     * compact range text.
     */
    public interface RangeSource {
        int getMin();

        int getMax();

        int getDefaultValue();

        void setValue(int val);

        int getValue();

        String formatValue(int val);
    }

    /**
     * Clamps the value before formatting, so an out-of-range value shows as the nearest bound. A
     * bound whose formatted text equals the plain number counts as unformatted, and only when both
     * bounds have a distinct form does the two-line layout appear. For example, min 0 and max 100
     * formatted as percent give "50 ( 50% )" above "0 ~ 100 ( 0% ~ 100% )", while plain formatting
     * gives "0 ~ 100 : 50".
     */
    private static void updateRangeText(TextView view, RangeSource source, int value) {
        final int minDefault = source.getMin();
        final int maxDefault = source.getMax();
        value = Math.min(Math.max(minDefault, value), maxDefault);
        String minString = source.formatValue(minDefault);
        String maxString = source.formatValue(maxDefault);
        if (minString != null && minString.equals("" + minDefault)) minString = null;
        if (maxString != null && maxString.equals("" + maxDefault)) maxString = null;
        String valueString = source.formatValue(value);

        if (minString != null && maxString != null) {
            view.setText(value + " ( " + valueString + " )\n\n" +
                    minDefault + " ~ " + maxDefault + " ( " + minString + " ~ " + maxString + " )");
        } else {
            view.setText(minDefault + " ~ " + maxDefault + " : " + value);
        }
    }

    /**
     * Shows the same dialog without a follow-up callback.
     */
    public static void showRangeDialog(final Context context, String title, final RangeSource source) {
        showRangeDialog(context, title, source, null);
    }

    public static void showRangeDialog(final Context context, String title, final RangeSource source, final Runnable runAfter) {
        final ColorStateList iconTintColorList = LocaleManager.getIconTintColor(context);
        final View content = LayoutInflater.from(context).inflate(R.layout.common_range_popup, null);
        content.setFocusableInTouchMode(true);

        final EditText valueEditText = (EditText) content.findViewById(R.id.value);
        final ImageButton decButton = (ImageButton) content.findViewById(R.id.dec);
        final ImageButton incButton = (ImageButton) content.findViewById(R.id.inc);
        final ImageButton resetButton = (ImageButton) content.findViewById(R.id.reset);
        final LinearLayout sliderContainer = (LinearLayout) content.findViewById(R.id.slider_container);
        final LSlider slider = new LSlider(context);
        final TextView rangeText = (TextView) content.findViewById(R.id.value_range);

        // The watcher is added after this line, so the initial text does not fire it, and the
        // slider and range text are initialized separately below.
        valueEditText.setText("" + source.getValue());
        ViewUtils.moveCursorToEndPosted(valueEditText);
        valueEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty or unparsable text counts as 0. The range text clamps it, so with min 10
                // an empty field shows 10 while the slider receives 0.
                final int value = ViewUtils.parseIntOrDefault(valueEditText, 0);
                slider.setProgress(value);
                updateRangeText(rangeText, source, value);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        decButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_minus, iconTintColorList));
        decButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unparsable text steps from the source's current value instead. Only the lower
                // bound applies here, so with min 10 a text of 10 stays 10. Writing the text fires
                // the watcher, which also moves the slider.
                int value = ViewUtils.parseIntOrDefault(valueEditText, source.getValue());
                value = Math.max(source.getMin(), value - 1);
                valueEditText.setText("" + value);
                ViewUtils.moveCursorToEnd(valueEditText);
                updateRangeText(rangeText, source, value);
            }
        });
        incButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_plus, iconTintColorList));
        incButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = ViewUtils.parseIntOrDefault(valueEditText, source.getValue());
                // Only the upper bound applies here, so with max 100 a text of 100 stays 100. The
                // confirm step clamps both bounds anyway.
                value = Math.min(source.getMax(), value + 1);
                valueEditText.setText("" + value);
                ViewUtils.moveCursorToEnd(valueEditText);
                updateRangeText(rangeText, source, value);
            }
        });
        resetButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_reset, iconTintColorList));
        TooltipCompat.setTooltipText(resetButton, LocaleManager.getString2(context, 53));
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogs.showConfirmDialog(context, LocaleManager.getString2(context, 54), LocaleManager.getString2(context, 53), LocaleManager.getString2(context, 47), null,
                        new Runnable() {
                            @Override
                            public void run() {
                                // Only the text changes, and the watcher updates the slider and
                                // range text. The source keeps its value until the dialog is
                                // confirmed.
                                valueEditText.setText("" + source.getDefaultValue());
                                ViewUtils.moveCursorToEnd(valueEditText);
                            }
                        }, "Reset.RangeDialog");
            }
        });

        sliderContainer.addView(slider);
        slider.setRange(source.getMin(), source.getMax());
        slider.setProgress(source.getValue());
        slider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
            @Override
            public void onStartTrackingTouch(LSlider slider) {
            }

            @Override
            public String formatValue(int position) {
                return null;
            }

            @Override
            public void onProgressChanged(LSlider slider, int position, boolean fromUser) {
                // Only changes flagged as coming from the user are written into the text, so
                // progress set by the text watcher does not rewrite the field.
                if (fromUser) {
                    valueEditText.setText("" + position);
                    updateRangeText(rangeText, source, position);
                }
            }

            @Override
            public void onStopTrackingTouch(LSlider slider) {
                // Puts the cursor after the last digit once dragging ends, since the text was
                // rewritten during the drag.
                ViewUtils.moveCursorToEnd(valueEditText);
            }
        });
        updateRangeText(rangeText, source, source.getValue());

        final MessageDialog dialog = new MessageDialog(context);
        dialog.setTitleAndMessage(title, null);
        dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
        dialog.setButtonLabel(0, LocaleManager.getString2(context, 49));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int button) {
                dialog.dismiss();
                // Button 0 commits, and any other button only dismisses.
                if (button == 0) {
                    // Falls back to the source's current value when the text does not parse, then
                    // clamps, so 150 with max 100 is stored as 100.
                    int value = ViewUtils.parseIntOrDefault(valueEditText, source.getValue());
                    value = Math.max(source.getMin(), Math.min(source.getMax(), value));
                    source.setValue(value);
                    if (runAfter != null) {
                        // A failing callback is logged, so the button handler still returns
                        // normally.
                        try {
                            runAfter.run();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
            }
        });
        dialog.setCustomView(content);
        dialog.setLandscapeSize(90, 0);
        dialog.show();
    }

}
