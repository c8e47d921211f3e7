/*
 * Edits a width and height in one of five size units, plus a density value that has its own unit,
 * laid out in three stacked rows: the size fields with swap and preset buttons, the five unit
 * buttons, and the density field with a unit picker. Every conversion goes through UnitConverter
 * using the snapped density value and the density unit, held in the shared fields sizeUnit and
 * density. setMode adds either an embedded PaperSizeView or a button that opens one in a dialog.
 * loadDensity and saveDensity persist the density under one settings key, and toSpec and
 * restoreSpec round-trip the whole state as a string.
 */
package app.activity.imageoptions;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.List;

import app.format.UnitConverter;
import app.metadata.DimensionValue;
import app.res.LocaleManager;
import base.settings.SettingsStore;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;

public class SizeEditor extends LinearLayout {

    /**
     * Builds the rows in order and wires their listeners. The density field and the density button
     * label stay blank until loadDensity, apply, reset or restoreSpec runs parseDensity, so one of
     * these must be called before the editor is used. The closing updateUnitSelection marks unit
     * button 0, matching the initial sizeUnit.
     */
    public SizeEditor(Context context) {
        super(context);
        setOrientation(VERTICAL);

        // Shared minimum width for the swap, preset and add image buttons.
        buttonMinWidth = LocaleManager.dpToPx(context, 42);

        LayoutParams lp2 = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        LayoutParams lp3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp3.bottomMargin = LocaleManager.dpToPx(context, 6);

        // One filter array serves all three number fields, capping each at 8 characters.
        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(8)};

        // row 1 : width/height
        LinearLayout row1 = new LinearLayout(context);
        row1.setOrientation(HORIZONTAL);
        row1.setGravity(Gravity.CENTER_VERTICAL);
        addView(row1, lp3);
        // Kept so that setMode(false) can append the add button to the end of this row later.
        this.inputRow = row1;

        widthEdit = ViewUtils.newTextInputEditText(context);
        widthEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // IME_ACTION_NEXT moves focus from width to height and on to density; the density field
        // uses DONE unless setLastEditTextActionNext(true) changes it.
        widthEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        widthEdit.setFilters(filters);

        TextInputLayout widthLayout = ViewUtils.newTextInputLayout(context);
        widthLayout.addView(widthEdit);
        widthLayout.setHint(LocaleManager.getString2(context, 98));
        row1.addView(widthLayout, lp2);
        TextView textView = ViewUtils.newStartAlignedTextView(context);

        textView.setText(" x ");
        row1.addView(textView);

        heightEdit = ViewUtils.newTextInputEditText(context);
        heightEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        heightEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        heightEdit.setFilters(filters);

        TextInputLayout heightLayout = ViewUtils.newTextInputLayout(context);
        heightLayout.addView(heightEdit);
        heightLayout.setHint(LocaleManager.getString2(context, 99));
        row1.addView(heightLayout, lp2);

        ImageButton imageButton = ViewUtils.newPlainCompatViewH(context);
        imageButton.setMinimumWidth(buttonMinWidth);
        imageButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_swap));
        imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the two fields after rounding them in the current unit, then sets the
                // paper orientation from the new order. With 100 x 200 the fields become 200 x 100
                // and, since the new width is larger, orientation 1; equal values give 0, the same
                // rule setSize uses.
                normalizeDensity();
                float width = ViewUtils.parseFloatOrDefault(widthEdit, 0.0f);
                float height = ViewUtils.parseFloatOrDefault(heightEdit, 0.0f);
                width = UnitConverter.roundForUnit(width, sizeUnit);
                height = UnitConverter.roundForUnit(height, sizeUnit);
                widthEdit.setText(UnitConverter.formatValueShort(height, sizeUnit));
                heightEdit.setText(UnitConverter.formatValueShort(width, sizeUnit));
                ViewUtils.moveCursorToEnd(widthEdit);
                ViewUtils.moveCursorToEnd(heightEdit);
                if (paperSizeView != null) {
                    paperSizeView.setPaperOrientation(height <= width ? 0 : 1);
                }
            }
        });
        row1.addView(imageButton);

        imageButton = ViewUtils.newPlainCompatViewH(context);
        imageButton.setMinimumWidth(buttonMinWidth);
        imageButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_preset));

        imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog starts from the raw field values and the current unit. The unit it
                // returns replaces sizeUnit before the fields are rewritten, so formatting uses
                // the chosen unit.
                normalizeDensity();

                float width = ViewUtils.parseFloatOrDefault(widthEdit, 0.0f);
                float height = ViewUtils.parseFloatOrDefault(heightEdit, 0.0f);

                ManualSizeDialog.showSizeDialog(context, width, height, sizeUnit, -1, new ManualSizeDialog.SizeListener() {
                    @Override
                    public void onSizeSelected(float width, float height, int unit) {
                        sizeUnit = unit;
                        widthEdit.setText(UnitConverter.formatValueShort(width, sizeUnit));
                        heightEdit.setText(UnitConverter.formatValueShort(height, sizeUnit));

                        ViewUtils.moveCursorToEnd(widthEdit);
                        ViewUtils.moveCursorToEnd(heightEdit);

                        updateUnitSelection();
                    }
                });
            }
        });
        row1.addView(imageButton);

        // row 2 : width/ height 단위
        LinearLayout row2 = new LinearLayout(context);
        row2.setOrientation(HORIZONTAL);
        addView(row2, lp3);

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each unit button carries its unit index 0 to 4 as an Integer tag; clicking the
                // unit already selected changes nothing.
                Object tag = view.getTag();
                if (tag != null) {

                    if (tag instanceof Integer) {
                        int value = (int) tag;
                        normalizeDensity();
                        if (sizeUnit != value) {
                            // The local density is the snapped value from the density field, while
                            // SizeEditor.this.density is its unit. Both feed the conversion between
                            // size units.
                            float density = UnitConverter.snapForUnit(ViewUtils.parseFloatOrDefault(densityEdit, 0.0f), SizeEditor.this.density);
                            float oldw = ViewUtils.parseFloatOrDefault(widthEdit, 0.0f);
                            float w = UnitConverter.roundForUnit(UnitConverter.convertValue(oldw, sizeUnit, density, SizeEditor.this.density, value), value);
                            float oldh = ViewUtils.parseFloatOrDefault(heightEdit, 0.0f);
                            float h = UnitConverter.roundForUnit(UnitConverter.convertValue(oldh, sizeUnit, density, SizeEditor.this.density, value), value);
                            // sizeUnit is replaced only after both conversions, because they pass
                            // the old sizeUnit as the source unit; each result is rounded in the
                            // new unit before being shown.
                            sizeUnit = value;
                            widthEdit.setText(UnitConverter.formatValueShort(w, sizeUnit));
                            heightEdit.setText(UnitConverter.formatValueShort(h, sizeUnit));
                            ViewUtils.moveCursorToEnd(widthEdit);
                            ViewUtils.moveCursorToEnd(heightEdit);
                            updateUnitSelection();
                        }
                    }
                }
            }
        };

        // Five buttons whose tags 0 to 4 are the sizeUnit values; unitButtons and
        // updateUnitSelection assume exactly this count.
        for (int i = 0; i < 5; i++) {
            Button button = ViewUtils.newCompatFrameView(context);
            button.setSingleLine(true);
            button.setText(UnitConverter.unitLabel(context, i));
            button.setTag(i);
            button.setOnClickListener(listener);
            row2.addView(button, lp2);
            unitButtons[i] = button;
        }

        // row 3 : density
        LinearLayout row3 = new LinearLayout(context);
        row3.setOrientation(HORIZONTAL);
        addView(row3, lp3);

        densityEdit = ViewUtils.newPlainCompatView(context);
        densityEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // DONE by default, since this is the last field of the editor.
        densityEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        densityEdit.setFilters(filters);
        row3.addView(densityEdit, lp2);

        densityButton = ViewUtils.newCompatFrameView(context);
        densityButton.setSingleLine(true);

        densityButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                normalizeDensity();
                showDensityPicker();
            }
        });

        row3.addView(densityButton, lp2);

        updateUnitSelection();
    }

    /**
     * Packs the density into a DimensionValue. With density unit 1 the value is converted to unit
     * 1 and stored with unit 1; any other density unit is converted to unit 3 and stored with unit
     * 2. In both cases the value is snapped for the target unit and then truncated by the int
     * cast, so a snapped 299.7 is stored as 299.
     */
    public DimensionValue getDensityHolder() {
        DimensionValue holder = new DimensionValue();
        int convertUnit = 1;
        int holderUnit;
        if (this.density == 1) {
            holderUnit = 1;
        } else {
            convertUnit = 3;
            holderUnit = 2;
        }

        holder.setValueUnit((int) UnitConverter.snapForUnit(UnitConverter.convertUnit(ViewUtils.parseFloatOrDefault(densityEdit, 0.0f), this.density, convertUnit), convertUnit), holderUnit);
        return holder;
    }

    /**
     * Converts the height field from sizeUnit into unit 0 with the snapped density, rounds for
     * unit 0 and truncates to int; an empty or unparsable field reads as 0.
     */
    public int getPixelHeight() {
        int density = this.density;
        float densityValue = UnitConverter.snapForUnit(ViewUtils.parseFloatOrDefault(densityEdit, 0.0f), density);
        return (int) UnitConverter.roundForUnit(UnitConverter.convertValue(ViewUtils.parseFloatOrDefault(heightEdit, 0.0f), sizeUnit, densityValue, density, 0), 0);
    }

    /**
     * Same path as getPixelHeight, applied to the width field.
     */
    public int getPixelWidth() {
        int density = this.density;
        float densityValue = UnitConverter.snapForUnit(ViewUtils.parseFloatOrDefault(densityEdit, 0.0f), density);
        return (int) UnitConverter.roundForUnit(UnitConverter.convertValue(ViewUtils.parseFloatOrDefault(widthEdit, 0.0f), sizeUnit, densityValue, density, 0), 0);
    }

    public int getSizeUnit() {
        return sizeUnit;
    }

    /**
     * With true the keyboard offers NEXT on the density field so focus can move to a view after
     * this editor; false restores DONE.
     */
    public void setLastEditTextActionNext(boolean flag) {
        densityEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | (flag ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE));
    }

    /**
     * In paper mode this removes any earlier paper view and the add button, then appends a new
     * PaperSizeView inside a ScrollView below the rows. Otherwise it drops the paper view and puts
     * a fresh add button at the end of the first row.
     */
    public void setMode(boolean paperMode) {
        if (paperMode) {
            ViewUtils.detachFromParent(paperSizeView);
            ViewUtils.detachFromParent(addButton);
            addButton = null;
            Context context = getContext();
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = LocaleManager.dpToPx(context, 6);
            paperSizeView = new PaperSizeView(context);
            paperSizeView.setOnEventListener(new PaperSizeView.Listener() {
                @Override
                public void onPaperSizeChanged(String paperSizeId, float width, float height) {
                    // Paper sizes arrive in unit 1; setSizesWithOrientation swaps them for the
                    // view's current orientation and converts them into sizeUnit.
                    SizeEditor.this.setSizesWithOrientation(width, height, paperSizeView.getPaperOrientation());
                }

                @Override
                public void onPaperOrientationChanged(int orientation) {
                    float width = UnitConverter.roundForUnit(ViewUtils.parseFloatOrDefault(widthEdit, 0.0f), sizeUnit);
                    float height = UnitConverter.roundForUnit(ViewUtils.parseFloatOrDefault(heightEdit, 0.0f), sizeUnit);
                    // Orientation 1 wants width >= height and 0 wants width <= height, so the
                    // fields swap only when they disagree: 100 x 200 with orientation 1 becomes
                    // 200 x 100, and equal values never swap.
                    boolean swap = orientation == 1 ? width < height : width > height;
                    if (swap) {
                        widthEdit.setText(UnitConverter.formatValueShort(height, sizeUnit));
                        heightEdit.setText(UnitConverter.formatValueShort(width, sizeUnit));
                        ViewUtils.moveCursorToEnd(widthEdit);
                        ViewUtils.moveCursorToEnd(heightEdit);
                    }
                }
            });
            ScrollView scrollView = new ScrollView(context);
            scrollView.setScrollbarFadingEnabled(false);
            scrollView.addView(paperSizeView);
            addView(scrollView, layoutParams);
            return;
        }

        ViewUtils.detachFromParent(paperSizeView);
        paperSizeView = null;
        ViewUtils.detachFromParent(addButton);
        Context context = getContext();
        addButton = ViewUtils.newPlainCompatViewH(context);
        addButton.setMinimumWidth(buttonMinWidth);
        addButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_plus));
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                normalizeDensity();
                showPaperSizePicker();
            }
        });
        inputRow.addView(addButton);
    }

    /**
     * Reads the density field, snaps it for the current density unit, and rewrites the field only
     * when the typed value is below the snapped one. Larger values stay as typed, so other readers
     * snap again each time. An empty field parses as 0 and is replaced whenever the snapped value
     * is above 0. Each button handler calls this before it reads the density.
     */
    private void normalizeDensity() {
        int density = this.density;
        float typed = ViewUtils.parseFloatOrDefault(densityEdit, 0.0f);
        float snapped = UnitConverter.snapForUnit(typed, density);
        if (typed < snapped) {
            densityEdit.setText(UnitConverter.formatValue(snapped, density));
        }
    }

    /**
     * Builds the suffix:value text for the density from the snapped value printed as a float, so a
     * value of 72 prints as 72.0; parseDensity reads the same format.
     */
    private String densitySpec() {
        int density = this.density;
        return UnitConverter.unitSuffix(density) + ":" + UnitConverter.snapForUnit(ViewUtils.parseFloatOrDefault(densityEdit, 0.0f), density);
    }

    private void showDensityPicker() {
        final Context context = getContext();
        final MessageDialog messageDialog = new MessageDialog(context);
        messageDialog.setButtonLabel(1, LocaleManager.getString2(context, 47));

        // Only units 1 to 4 are offered for density; if the current unit is not among them, the
        // first entry is preselected.
        final int[] unitArray = new int[]{1, 2, 3, 4};
        List<MessageDialog.ChoiceItem> list = new ArrayList<>();
        String labelString = UnitConverter.unitLabel(context, 0);
        int selected = 0;

        for (int index = 0; index < unitArray.length; index++) {
            // Each label reads the unit-0 label over the density unit's label, matching the text
            // updateDensityButton puts on the button.
            MessageDialog.ChoiceItem item = new MessageDialog.ChoiceItem(labelString + "/" + UnitConverter.unitLabel(context, unitArray[index]));
            list.add(item);
            if (unitArray[index] == density) {
                selected = index;
            }
        }

        messageDialog.setItemList(list, selected);

        messageDialog.setChoiceListener(new MessageDialog.ChoiceListener() {
            @Override
            public void onChoiceSelected(MessageDialog dialog, int which) {
                dialog.dismiss3();

                int newUnit = unitArray[which];
                // The value is converted from the old density unit before the field density is
                // reassigned, since convertUnit needs both units. It is then snapped for the new
                // unit and written back.
                float snapped = UnitConverter.snapForUnit(UnitConverter.convertUnit(ViewUtils.parseFloatOrDefault(densityEdit, 0.0f), density, newUnit), newUnit);
                density = newUnit;
                densityEdit.setText(UnitConverter.formatValue(snapped, density));
                ViewUtils.moveCursorToEnd(densityEdit);
                updateDensityButton();
            }
        });

        // Button 1 only closes the dialog, keeping the current density unit.
        messageDialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int which) {
                dialog.dismiss3();
            }
        });
        messageDialog.show();
    }

    /**
     * Opens a dialog with a fresh PaperSizeView whose orientation follows the current fields, 0
     * when width <= height. Picking a size applies it through setSizesWithOrientation and closes
     * the dialog, while orientation changes inside the dialog do nothing until a size is picked.
     */
    private void showPaperSizePicker() {
        final Context context = getContext();
        final MessageDialog messageDialog = new MessageDialog(context);

        float width = ViewUtils.parseFloatOrDefault(widthEdit, 0.0f);
        float height = ViewUtils.parseFloatOrDefault(heightEdit, 0.0f);

        final PaperSizeView paperSizeView = new PaperSizeView(context);

        paperSizeView.setOnEventListener(new PaperSizeView.Listener() {
            @Override
            public void onPaperSizeChanged(String paperSizeId, float width, float height) {
                setSizesWithOrientation(width, height, paperSizeView.getPaperOrientation());
                messageDialog.dismiss3();
            }

            @Override
            public void onPaperOrientationChanged(int orientation) {
            }
        });
        paperSizeView.setPaperOrientation(width <= height ? 0 : 1);
        messageDialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
        messageDialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int which) {
                dialog.dismiss3();
            }
        });
        messageDialog.setCustomView(paperSizeView);
        messageDialog.show();
    }

    private void updateDensityButton() {
        Context context = getContext();
        densityButton.setText(UnitConverter.unitLabel(context, 0) + "/" + UnitConverter.unitLabel(context, this.density));
    }

    /**
     * Highlights only the button whose index equals sizeUnit; a sizeUnit outside 0 to 4 leaves
     * none selected.
     */
    private void updateUnitSelection() {
        for (int i = 0; i < 5; i++) {
            unitButtons[i].setSelected(sizeUnit == i);
        }
    }

    /**
     * Writes suffix:width,height followed by | and the density spec. Both sizes are rounded for
     * sizeUnit and printed as floats, so 100 by 200 appears as 100.0,200.0; restoreSpec parses
     * this layout back.
     */
    public String toSpec() {
        return UnitConverter.unitSuffix(sizeUnit) + ":" +
                UnitConverter.roundForUnit(ViewUtils.parseFloatOrDefault(widthEdit, 0.0f), sizeUnit) + "," +
                UnitConverter.roundForUnit(ViewUtils.parseFloatOrDefault(heightEdit, 0.0f), sizeUnit) + "|" +
                densitySpec();
    }

    /**
     * Takes width and height in unit 1 and swaps them when orientation is 1. It then converts each
     * into sizeUnit with the snapped density and rounds for that unit before writing the fields.
     */
    private void setSizesWithOrientation(float width, float height, int orientation) {
        if (orientation == 1) {
            float tmp = width;
            width = height;
            height = tmp;
        }

        float density = UnitConverter.snapForUnit(ViewUtils.parseFloatOrDefault(densityEdit, 0.0f), this.density);
        width = UnitConverter.roundForUnit(UnitConverter.convertValue(width, 1, density, this.density, sizeUnit), sizeUnit);
        height = UnitConverter.roundForUnit(UnitConverter.convertValue(height, 1, density, this.density, sizeUnit), sizeUnit);
        widthEdit.setText(UnitConverter.formatValueShort(width, sizeUnit));
        heightEdit.setText(UnitConverter.formatValueShort(height, sizeUnit));
        ViewUtils.moveCursorToEnd(widthEdit);
        ViewUtils.moveCursorToEnd(heightEdit);
    }

    /**
     * Parses a suffix:value density spec. A null or empty spec, a spec without a colon, or a
     * suffix that parseUnit maps to 0 all set density unit 1 and drop the value. An empty or
     * unparsable value, or one at or below 0, becomes 72 converted from unit 1 into the density
     * unit. The result is snapped and written to the field, and the button label is refreshed.
     */
    private void parseDensity(String spec) {
        String valueStr = "";

        if (spec != null && !spec.isEmpty()) {
            String[] parts = spec.split(":");

            if (parts.length >= 2) {
                density = UnitConverter.parseUnit(parts[0], 1);
                // Unit 0 is not kept as a density unit, matching the picker, which offers only 1
                // to 4.
                if (density == 0) {
                    density = 1;
                } else {
                    valueStr = parts[1];
                }
            } else {
                density = 1;
            }
        } else {
            density = 1;
        }

        float value = 0.0f;
        try {
            value = Float.parseFloat(valueStr);
        } catch (Exception e) {
        }
        // An empty valueStr makes parseFloat throw, so every fallback path above arrives here with
        // 0.
        if (value <= 0.0f) {
            value = UnitConverter.convertUnit(72.0f, 1, density);
        }
        value = UnitConverter.snapForUnit(value, density);

        densityEdit.setText(UnitConverter.formatValue(value, density));
        ViewUtils.moveCursorToEndPosted(densityEdit);
        updateDensityButton();
    }

    /**
     * Fills the density field from the stored density; called before the editor is shown.
     */
    public void apply() {
        loadDensity();
    }

    /**
     * Called on every dismissal: drops unsaved density edits by reloading the stored density and
     * hides the keyboard.
     */
    public void reset() {
        ViewUtils.hideKeyboardFromView(this);
        loadDensity();
    }

    // density: load
    public void loadDensity() {
        // With nothing stored, the empty default sends parseDensity to density unit 1 and its 72
        // fallback.
        parseDensity(SettingsStore.getInstance().getString(DENSITY_KEY, ""));
    }

    // density: save
    public void saveDensity() {
        // Stores the snapped density, not the raw field text, in the format parseDensity reads.
        SettingsStore.getInstance().putString(DENSITY_KEY, densitySpec());
    }

    /**
     * Restores a toSpec string. With a | part, the density comes from the text after it and the
     * size from suffix:width,height before it; a size part without a colon yields no values.
     * Without a | part the stored density is loaded, and a spec such as 10,20| falls into that
     * branch because split drops the trailing empty piece. If width or height ends up at or below
     * 0 or unparsable, the defaults replace all three values, unit included.
     */
    public void restoreSpec(String spec, float defaultWidth, float defaultHeight, int defaultUnit) {
        float width;
        float height;
        int unit;

        if (spec != null && !spec.isEmpty()) {
            String[] parts = spec.split("\\|");
            if (parts.length >= 2) {
                String[] sizeParts = parts[0].split(":");
                if (sizeParts.length >= 2) {
                    unit = UnitConverter.parseUnit(sizeParts[0], 1);
                    spec = sizeParts[1];
                } else {
                    spec = "";
                    unit = 0;
                }
                parseDensity(parts[1]);
            } else {
                // no density part: the whole spec is read as "width,height" in unit 0
                loadDensity();
                unit = 0;
            }

            // A single value such as 10 gives length 1 and leaves both sizes at 0, so the defaults
            // apply; 10,20 gives 10 by 20 in the unit chosen above.
            String[] values = spec.split(",");
            if (values.length >= 2) {
                width = 0.0f;
                try {
                    width = Float.parseFloat(values[0]);
                } catch (Exception e) {
                }
                height = 0.0f;
                try {
                    height = Float.parseFloat(values[1]);
                } catch (Exception e) {
                }
            } else {
                width = 0.0f;
                height = 0.0f;
            }
        } else {
            loadDensity();
            width = 0.0f;
            height = 0.0f;
            unit = 0;
        }

        // Replacing the unit together with the sizes keeps the defaults in their own unit rather
        // than the unit parsed from the spec.
        if (width <= 0 || height <= 0) {
            width = defaultWidth;
            height = defaultHeight;
            unit = defaultUnit;
        }
        setSize(width, height, unit);
    }

    /**
     * Sets sizeUnit first because rounding and formatting of both values depend on it. It then
     * syncs the embedded paper view's orientation (0 when width <= height) and the unit buttons.
     * The values are taken as already in the given unit; nothing is converted.
     */
    public void setSize(float width, float height, int unit) {
        sizeUnit = unit;
        float roundedWidth = UnitConverter.roundForUnit(width, sizeUnit);
        float roundedHeight = UnitConverter.roundForUnit(height, sizeUnit);
        widthEdit.setText(UnitConverter.formatValueShort(roundedWidth, sizeUnit));
        heightEdit.setText(UnitConverter.formatValueShort(roundedHeight, sizeUnit));

        ViewUtils.moveCursorToEndPosted(widthEdit);
        ViewUtils.moveCursorToEndPosted(heightEdit);

        if (paperSizeView != null) {
            paperSizeView.setPaperOrientation(roundedWidth <= roundedHeight ? 0 : 1);
        }
        updateUnitSelection();
    }

    /**
     * Treats its argument as an amount in unit 0 and converts it into sizeUnit with the snapped
     * density, then applies minForUnit and rounds for sizeUnit.
     */
    public float toUnitValue(int unit) {
        float snapped = UnitConverter.snapForUnit(ViewUtils.parseFloatOrDefault(densityEdit, 0.0f), density);
        float converted = UnitConverter.convertValue(unit, 0, snapped, density, sizeUnit);
        float minimum = UnitConverter.minForUnit(converted, sizeUnit);
        return UnitConverter.roundForUnit(minimum, sizeUnit);
    }

    private EditText widthEdit;
    private EditText heightEdit;
    private LinearLayout inputRow;
    /**
     * Non-null only after setMode(true); the swap handler and setSize update its orientation when
     * present.
     */
    private PaperSizeView paperSizeView;
    /**
     * Non-null only after setMode(false); setMode(true) detaches it and clears it.
     */
    private ImageButton addButton;
    private int buttonMinWidth;
    /**
     * Index 0 to 4 of the selected size unit, matching the unit button tags; it is the source unit
     * for every conversion of the size fields.
     */
    private int sizeUnit = 0;

    private EditText densityEdit;
    private Button densityButton;

    /**
     * Unit of the density field's value; the picker sets 1 to 4, and parseDensity never leaves it
     * at 0.
     */
    private int density = 1;

    private Button[] unitButtons = new Button[5];
    /**
     * Settings key under which saveDensity stores and loadDensity reads the density spec.
     */
    private static final String DENSITY_KEY = "Size.Density";
}
