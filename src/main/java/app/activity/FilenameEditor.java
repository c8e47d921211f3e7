/*
 * Builds a horizontal row holding a label, an edit field for the base name and a button that shows
 * a three-part numeric suffix. The full name is the base, then each separator followed by its
 * two-digit number, then ".jpg", or just the base plus ".jpg" when the suffix is off. setValues
 * fills the base and the numbers. loadState and saveState persist the enabled flag and the
 * separators under a key the caller passes. showOptionsDialog edits copies of these, which are
 * written back only when dialog button 0 is pressed.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import app.res.LocaleManager;
import base.settings.SettingsStore;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ViewUtils;

public class FilenameEditor extends LinearLayout {
    private Button suffixButton;
    /**
     * Numbers as formatted by setValues, one per suffix slot; they stay empty until then, so
     * joinParts yields only separators.
     */
    private final String[] dateParts = new String[]{"", "", ""};
    /**
     * One separator per date part, each taken from separatorChoices; joinParts emits nothing for
     * "*".
     */
    private final String[] separators = new String[]{".", ".", "."};
    /**
     * The position in this array is the tag on each picker button, and loadState falls back to "."
     * for any stored value not listed here.
     */
    private final String[] separatorChoices = new String[]{".", "_", "-", "*"};
    private EditText nameEdit;
    private boolean suffixEnabled = true;
    /**
     * Shared by every joinParts call, which clears it first; results are copied out with toString,
     * so one call does not disturb an earlier result.
     */
    private final StringBuilder builder = new StringBuilder();
    private ColorStateList suffixTextColors;

    public FilenameEditor(Context context) {
        super(context);
        setOrientation(HORIZONTAL);

        TextView textView = ViewUtils.newStartAlignedTextView(context);
        textView.setText(LocaleManager.getString2(context, 75));
        addView(textView);

        nameEdit = ViewUtils.newTextInputEditText(context);
        LayoutParams mlp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        int margin = LocaleManager.dpToPx(context, 4);
        mlp.leftMargin = margin;
        mlp.rightMargin = margin;
        addView(nameEdit, mlp);

        suffixButton = ViewUtils.newCompatFrameView(context);
        suffixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsDialog();
            }
        });
        addView(suffixButton);


        // Captured before any refresh, so that after the colour is set to 0 (transparent) while
        // the suffix is off, the original colours can be restored.
        suffixTextColors = suffixButton.getTextColors();
    }

    public String getBaseFilename() {
        return nameEdit.getText().toString();
    }

    public String getFilename() {
        // Example: base "img", separators ".", "_", "*" and parts "24", "05", "17" give
        // "img.24_0517.jpg"; with the suffix off the result is "img.jpg".
        return nameEdit.getText().toString() + (suffixEnabled ? joinParts(separators) : "") + ".jpg";
    }

    /**
     * Keeps a stored separator only if it matches a listed choice, so edited or corrupt settings
     * cannot put arbitrary text into file names.
     */
    private String validSeparator(String value) {
        for (String s1 : separatorChoices) {
            if (s1.equals(value)) {
                return value;
            }
        }
        return ".";
    }

    /**
     * Example: enabled with separators ".", "_", "-" stores "1|.\t_\t-"; loadState reverses this
     * split on "|" and then on tab.
     */
    public void saveState(String preferenceKey) {
        // Format: "<enabled flag>|<sep1>\t<sep2>\t<sep3>"
        String value = (suffixEnabled ? "1" : "0") + "|" + separators[0] + "\t" + separators[1] + "\t" + separators[2];
        SettingsStore.getInstance().putString(preferenceKey, value);
    }

    private void refreshSuffixButton() {
        suffixButton.setText(joinParts(separators));
        if (suffixEnabled) {
            suffixButton.setTextColor(suffixTextColors);
        } else {
            suffixButton.setTextColor(0);
        }
    }

    /**
     * Defaults are set first, so a missing or malformed value leaves the suffix enabled with three
     * "." separators. The button is not refreshed here; it changes only on setValues or a
     * confirmed dialog.
     */
    public void loadState(String preferenceKey) {
        suffixEnabled = true;
        separators[0] = ".";
        separators[1] = ".";
        separators[2] = ".";
        String value = SettingsStore.getInstance().getString(preferenceKey, "");
        if (null != value) {
            String[] parts = value.split("\\|");
            if (parts.length >= 2) {
                String[] separatorParts = parts[1].split("\t");
                // The flag and separators are applied only when all three tab pieces are present,
                // never partially.
                if (separatorParts.length >= 3) {
                    // Only an exact "1" turns the suffix on.
                    suffixEnabled = "1".equals(parts[0]);
                    separators[0] = validSeparator(separatorParts[0]);
                    separators[1] = validSeparator(separatorParts[1]);
                    separators[2] = validSeparator(separatorParts[2]);
                }
            }
        }
    }

    /**
     * Works on both the live separators and the dialog's draft copy; the dateParts are always the
     * live ones.
     */
    private String joinParts(String[] parts) {
        builder.delete(0, builder.length());
        for (int i = 0; i < 3; i++) {
            // "*" stands for no separator
            if (!"*".equals(parts[i])) {
                builder.append(parts[i]);
            }
            builder.append(dateParts[i]);
        }
        return builder.toString();
    }

    /**
     * Each number is zero-padded to at least two digits (7 becomes "07", 123 stays "123");
     * Locale.US keeps the digits ASCII.
     */
    public void setValues(String base, int part1, int part2, int part3) {
        nameEdit.setText(base);
        ViewUtils.moveCursorToEndPosted(nameEdit);
        dateParts[0] = String.format(Locale.US, "%02d", part1);
        dateParts[1] = String.format(Locale.US, "%02d", part2);
        dateParts[2] = String.format(Locale.US, "%02d", part3);
        // The button text depends on dateParts, so it must be rebuilt after they change.
        refreshSuffixButton();
    }

    /**
     * The dialog changes only local draft state: the separator array, the on/off button selection
     * and the preview. Nothing reaches the fields until confirmation.
     */
    public void showOptionsDialog() {
        Context context = getContext();
        MessageDialog md = new MessageDialog(context);
        LinearLayout optionsLayout = new LinearLayout(context);
        optionsLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = LocaleManager.dpToPx(context, 16);

        final TextView preview = ViewUtils.newGravityTextView(context, 1);
        ViewUtils.setTextSizePx(preview, LocaleManager.spToPx(context, 24));
        optionsLayout.addView(preview);


        final LinearLayout separatorsLayout = new LinearLayout(context);
        separatorsLayout.setOrientation(HORIZONTAL);
        separatorsLayout.setPadding(0, padding, 0, padding);
        optionsLayout.addView(separatorsLayout);

        LayoutParams mlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int margin = LocaleManager.dpToPx(context, 4);
        mlp.leftMargin = margin;
        mlp.rightMargin = margin;

        // A copy, so dismissing with any other button leaves separators unchanged.
        final String[] draft = new String[]{separators[0], separators[1], separators[2]};
        final Button[] draftButtons = new Button[3];
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object obj = v.getTag();
                if (obj instanceof Integer) {
                    showSeparatorPicker(v, (Integer) obj, draft, draftButtons, preview);
                }
            }
        };
        // Lays out separator button, number, separator button, number and so on; the tag i tells
        // the shared listener which draft slot to edit.
        for (int i = 0; i < 3; i++) {
            Button button = ViewUtils.newCompatFrameView(context);
            button.setSingleLine(true);
            button.setText("*".equals(draft[i]) ? "" : draft[i]);
            button.setTag(i);
            button.setOnClickListener(onClickListener);
            separatorsLayout.addView(button, mlp);
            draftButtons[i] = button;

            TextView tv = ViewUtils.newGravityTextView(context, 1);
            tv.setSingleLine(true);
            tv.setText(dateParts[i]);
            separatorsLayout.addView(tv, mlp);
        }

        LinearLayout lic = new LinearLayout(context);
        lic.setOrientation(LinearLayout.HORIZONTAL);
        optionsLayout.addView(lic);

        mlp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        final Button onButton = ViewUtils.newCompatFrameView(context);
        onButton.setText(LocaleManager.getString2(context, 83));
        // Which of onButton and offButton is selected serves as the dialog's enabled flag. The two
        // are kept mutually exclusive and are read only on confirm.
        onButton.setSelected(suffixEnabled);
        lic.addView(onButton, mlp);
        final Button offButton = ViewUtils.newCompatFrameView(context);
        offButton.setText(LocaleManager.getString2(context, 84));
        offButton.setSelected(!suffixEnabled);
        lic.addView(offButton, mlp);

        // Turning the suffix off greys out the preview and separator row but keeps the draft
        // values, so turning it back on restores them.
        onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton.setSelected(true);
                offButton.setSelected(false);
                preview.setEnabled(true);
                ViewUtils.setViewEnabled(separatorsLayout, true);
            }
        });
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton.setSelected(false);
                offButton.setSelected(true);
                preview.setEnabled(false);
                ViewUtils.setViewEnabled(separatorsLayout, false);
            }
        });

        // The initial enabled state follows the current flag, matching what the on/off handlers
        // would set.
        preview.setText(joinParts(draft));
        preview.setEnabled(onButton.isSelected());
        ViewUtils.setViewEnabled(separatorsLayout, onButton.isSelected());
        md.setButtonLabel(1, LocaleManager.getString2(context, 47));
        md.setButtonLabel(0, LocaleManager.getString2(context, 49));
        md.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int button) {
                dialog.dismiss();
                // Only button index 0 commits; any other index just dismisses, discarding the
                // draft.
                if (button == 0) {
                    suffixEnabled = onButton.isSelected();
                    FilenameEditor.this.separators[0] = draft[0];
                    FilenameEditor.this.separators[1] = draft[1];
                    FilenameEditor.this.separators[2] = draft[2];


                    // The live button is updated only here and in setValues.
                    refreshSuffixButton();
                }
            }
        });
        md.setCustomView(optionsLayout);
        md.show();
    }

    /**
     * Shows a drop-down with one button per separator choice below the tapped slot. A pick writes
     * that slot of the draft, relabels its button and redraws the preview; the live separators are
     * left to the dialog's confirm.
     */
    private void showSeparatorPicker(View anchor, final int draftIndex, final String[] draft, final Button[] draftButtons, final TextView preview) {
        Context context = getContext();
        final OverflowPopup popup = new OverflowPopup(context);
        LinearLayout options = new LinearLayout(context);
        options.setOrientation(LinearLayout.VERTICAL);
        int minButtonWidth = LocaleManager.dpToPx(context, 80);
        int minButtonHeight = LocaleManager.dpToPx(context, 48);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();

                Object obj = v.getTag();
                if (obj instanceof Integer) {
                    // The tag is the choice's position, set in the loop below.
                    String s = separatorChoices[(Integer) obj];
                    draft[draftIndex] = s;
                    draftButtons[draftIndex].setText("*".equals(s) ? "" : s);
                    preview.setText(joinParts(draft));
                }
            }
        };
        for (int i1 = 0; i1 < separatorChoices.length; i1++) {
            Button b = ViewUtils.newCompatFrameView(context);
            b.setSingleLine(true);
            b.setMinimumWidth(minButtonWidth);
            b.setMinimumHeight(minButtonHeight);

            b.setText("*".equals(separatorChoices[i1]) ? "" : separatorChoices[i1]);
            b.setTag(i1);
            b.setOnClickListener(onClickListener);
            options.addView(b);
        }

        popup.setContentView(options);
        popup.showDropDown(anchor, 2, 34, 0, 0, true);
    }
}
