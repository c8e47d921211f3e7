/*
 * Crops each image of an ImageSaveTask job to a rectangle, which can be masked to a circle. The
 * rectangle comes from one of three modes: a fixed size placed at X/Y or at one of nine anchors,
 * insets trimmed from each edge, or the largest box of a given aspect ratio placed at an anchor.
 * setupPage builds the option views and binds them in a fixed order, and validate reads them back
 * by that order and by view id into the crop fields. saveSettings and loadSettings persist those
 * same fields. writeImage loads a bitmap that may be downscaled, processBitmap computes the crop
 * in source-image coordinates, scales it to the loaded bitmap and draws it into a new bitmap, and
 * the result is encoded to the job's temporary path. The anchor pickers write cropPosition and
 * cropRatioPosition as soon as a choice is made, while the other fields change only in validate or
 * loadSettings.
 */
package app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.guru.rummy.R;

import java.util.ArrayList;

import app.drawing.AnchorPosition;
import app.filesaver.Template;
import app.res.LocaleManager;
import base.settings.SettingsStore;
import lib.exception.LException;
import lib.exception.LOutOfMemoryException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;

/**
 * processBitmap reads every crop field from this instance, so values typed on the page take effect
 * only after validate has copied them into the fields.
 */
public class CropTool extends ImageSaveTask {

    private String cropMode; // "Size", "Offset", "Ratio"
    /**
     * Top-left corner of the crop in source pixels for Size mode. It is used only when
     * cropPosition is -1 or outside 0..8.
     */
    private int cropX = 0;
    private int cropY = 0;
    /**
     * Output size in source pixels for Size mode, which validate requires to be at least 1. The
     * anchors also use it to place the box, e.g. CT on a 400-wide image with cropWidth 100 gives
     * CX = (400 - 100) / 2 = 150.
     */
    private int cropWidth = 0;
    private int cropHeight = 0;
    // 0: LT, 1: CT, 2: RT, 3: LC, 4: CC, 5: RC, 6: LB, 7: CB, 8: RB
    // -1: (X, Y)
    private int cropPosition = -1;

    /**
     * Offset mode insets trimmed from the left, top, right and bottom edges. The kept width is
     * sourceWidth - cropLeft - cropRight, so insets of 10 and 20 on a 400-wide image keep 370
     * pixels.
     */
    private int cropLeft = 0;
    private int cropTop = 0;
    private int cropRight = 0;
    private int cropBottom = 0;

    /**
     * These are the aspect-ratio terms for Ratio mode. validate rejects either being 0 or
     * less.
     */
    private int cropRatioWidth = 1;
    private int cropRatioHeight = 1;
    // 0: LT, 1: CT, 2: RT, 3: LC, 4: CC, 5: RC, 6: LB, 7: CB, 8: RB
    private int cropRatioPosition = 4;

    /**
     * When set, processBitmap narrows the crop to a centered square and paints only the circle
     * inscribed in it.
     */
    private boolean cropCircular = false;

    /**
     * Shared by every image this task processes. processBitmap attaches a BitmapShader for the
     * circular case and detaches it after drawing.
     */
    private Paint paint;

    /**
     * Bitmap filtering smooths sampled source pixels, and anti-aliasing softens the circle's edge.
     * The colour only matters where no shader or bitmap supplies pixels.
     */
    public CropTool(Context context, String tag, String iconText) {
        super(context, tag, iconText);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    /**
     * Every field is written whatever the active mode, so the values last entered for the other
     * modes come back when the user switches to them.
     */
    @Override
    public void saveSettings(SettingsStore.FilterValues values) {
        // These keys must stay identical to those read in loadSettings, or saved settings fall back
        // to their defaults.
        values.putString("CropMode", cropMode);
        values.putInt("CropX", cropX);
        values.putInt("CropY", cropY);
        values.putInt("CropWidth", cropWidth);
        values.putInt("CropHeight", cropHeight);
        values.putInt("CropPosition", cropPosition);
        values.putInt("CropLeft", cropLeft);
        values.putInt("CropTop", cropTop);
        values.putInt("CropRight", cropRight);
        values.putInt("CropBottom", cropBottom);
        values.putInt("CropRatioWidth", cropRatioWidth);
        values.putInt("CropRatioHeight", cropRatioHeight);
        values.putInt("CropRatioPosition", cropRatioPosition);
        values.putBoolean("CropCircular", cropCircular);
    }

    /**
     * Each key falls back to its own default when absent: Size mode, a 100 x 100 box at (0, 0),
     * 100-pixel insets, a centered 1:1 ratio, and no circle. A cropMode other than the three names
     * is reset to Size later by setupPage.
     */
    @Override
    public void loadSettings(SettingsStore.FilterValues values) {
        cropMode = values.getString("CropMode", "Size");
        cropX = values.getInt("CropX", 0);
        cropY = values.getInt("CropY", 0);
        cropWidth = values.getInt("CropWidth", 100);
        cropHeight = values.getInt("CropHeight", 100);
        cropPosition = values.getInt("CropPosition", -1);
        cropLeft = values.getInt("CropLeft", 100);
        cropTop = values.getInt("CropTop", 100);
        cropRight = values.getInt("CropRight", 100);
        cropBottom = values.getInt("CropBottom", 100);
        cropRatioWidth = values.getInt("CropRatioWidth", 1);
        cropRatioHeight = values.getInt("CropRatioHeight", 1);
        cropRatioPosition = values.getInt("CropRatioPosition", 4);
        cropCircular = values.getBoolean("CropCircular", false);
    }

    /**
     * Lists "(X, Y)" first and then the nine anchors, so list index i maps to anchor i - 1;
     * picking index 5, for example, stores anchor 4 (CC). The checked entry stays at 0, meaning
     * (X, Y), unless cropPosition equals one of the anchors.
     */
    private void showPositionPicker(final Context context, final Button button, final LinearLayout layout) {
        MessageDialog dialog = new MessageDialog(context);
        dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
        final int[] values = {0, 1, 2, 3, 4, 5, 6, 7, 8};
        ArrayList<MessageDialog.ChoiceItem> choiceItems = new ArrayList<>();
        int checkedItem = 0;
        choiceItems.add(new MessageDialog.ChoiceItem("(X, Y)"));
        for(int n = 0; n < values.length; n++) {
            choiceItems.add(new MessageDialog.ChoiceItem(
                    AnchorPosition.getLabel(context, values[n])));
            if (values[n] == cropPosition) {
                checkedItem = n + 1;
            }
        }
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int buttonType) {
                dialog.dismiss3();
            }
        });
        dialog.setItemList(choiceItems, checkedItem);
        dialog.setChoiceListener(new MessageDialog.ChoiceListener() {
            @Override
            public void onChoiceSelected(MessageDialog dialog, int which) {
                dialog.dismiss3();
                // Writes the field at once instead of waiting for validate. It then relabels the
                // button and enables or disables the X/Y fields to match.
                if (which >= 1) {
                    cropPosition = values[which - 1];
                } else {
                    cropPosition = -1;
                }
                updateSelection(context, false, button, layout);
            }
        });
        dialog.show();
    }

    /**
     * Works like the position picker but has no (X, Y) entry, so the list index equals the anchor
     * value. Index 4 (CC) is checked if cropRatioPosition matches no anchor.
     */
    private void showRatioPicker(final Context context, final Button button, final LinearLayout layout) {
        MessageDialog dialog = new MessageDialog(context);
        dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
        final int[] values = {0, 1, 2, 3, 4, 5, 6, 7, 8};
        ArrayList<MessageDialog.ChoiceItem> choiceItems = new ArrayList<>();
        int checkedItem = 4;
        for(int n = 0; n < values.length; n++) {
            choiceItems.add(new MessageDialog.ChoiceItem(
                    AnchorPosition.getLabel(context, values[n])));
            if (values[n] == cropRatioPosition) {
                checkedItem = n;
            }
        }
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int buttonType) {
                dialog.dismiss3();
            }
        });
        dialog.setItemList(choiceItems, checkedItem);
        dialog.setChoiceListener(new MessageDialog.ChoiceListener() {
            @Override
            public void onChoiceSelected(MessageDialog dialog, int which) {
                dialog.dismiss3();
                // With ratio set to true, updateSelection only relabels the button and leaves the
                // layout argument alone.
                cropRatioPosition = values[which];
                updateSelection(context, true, button, layout);
            }
        });
        dialog.show();
    }

    /**
     * Shows the built-in ratios and the saved custom ratios in the order stored under
     * Crop.CropRatioOrder. A choice only fills the two ratio text fields; the numbers reach
     * cropRatioWidth and cropRatioHeight when validate reads them.
     */
    private void showPresetPicker(final BaseActivity activity, final EditText editWidth, final EditText editHeight) {
        ArrayList<AspectRatio> ratioList = new ArrayList<>();
        ratioList.addAll(AspectRatio.getPresets());
        ratioList.addAll(AspectRatio.loadCustomRatios());
        final int count = ratioList.size();
        final AspectRatio[] ratios = ratioList.toArray(new AspectRatio[count]);
        final AspectRatio[] choiceRatios = new AspectRatio[count];
        String ratiosOrderString = SettingsStore.getInstance().getString("Crop.CropRatioOrder", "");
        // applyOrder fills choiceRatios from ratios using the saved order string; both arrays have
        // count slots.
        AspectRatio.applyOrder(ratiosOrderString, ratios, choiceRatios);
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitleAndMessage(getString(631), null);
        dialog.setButtonLabel(1, LocaleManager.getString2(activity, 47));
        {
            // Only valid ratios are listed; ratios[] is reused to map list positions to ratios
            int num = 0;
            ArrayList<MessageDialog.ChoiceItem> itemList = new ArrayList<>();
            // Valid ratios are packed to the front of ratios, e.g. if the second of three is 0:1,
            // the list shows two items backed by ratios[0] and ratios[1]. Slots from num onward
            // keep their earlier entries, but no list item points at them.
            for(int n = 0; n < count; n++) {
                AspectRatio ratio = choiceRatios[n];
                int w = ratio.getWidth();
                int h = ratio.getHeight();
                if (w <= 0 || h <= 0) {
                    continue;
                }
                itemList.add(new MessageDialog.ChoiceItem(w + " : " + h));
                ratios[num] = ratio;
                num += 1;
            }
            dialog.setItemList(itemList, -1);
        }
        dialog.setChoiceListener(new MessageDialog.ChoiceListener() {
            @Override
            public void onChoiceSelected(MessageDialog dialog, int which) {
                dialog.dismiss3();
                // which indexes the packed ratios, so it matches the row the user tapped.
                editWidth.setText("" + ratios[which].getWidth());
                editHeight.setText("" + ratios[which].getHeight());
            }
        });
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int buttonType) {
                dialog.dismiss3();
            }
        });
        dialog.show();
    }

    /**
     * Returns false when loading, cropping or encoding fails. Only the encoding failure sets its
     * message here; processBitmap sets its own message when allocation fails.
     */
    @Override
    protected boolean writeImage(Context context, ImageJob job) {
        Bitmap bitmap;
        // getMaxPixels caps the decoded size, so the bitmap can be smaller than job.sourceWidth x
        // job.sourceHeight. processBitmap rescales the crop for that.
        bitmap = loadBitmap(context, job, getMaxPixels());
        if (bitmap == null) {
            return false;
        }

        Bitmap dstBitmap;
        dstBitmap = processBitmap(job, bitmap);
        // The source is released as soon as the cropped copy exists, before encoding starts.
        BitmapUtils.recycle(bitmap);
        if (dstBitmap == null) {
            return false;
        }

        try {
            LBitmapCodec.saveBitmap(dstBitmap, job.tempPath,
                    job.options.format, job.options.quality,
                    job.options.backgroundColor, job.options.extras);
        } catch (LException e) {
            e.printStackTrace();
            setErrorMessage(getString(254) + ": #1");
            return false;
        } finally {
            // Runs after a successful save and after a codec exception alike, so the output is
            // released on both paths.
            BitmapUtils.recycle(dstBitmap);
        }
        return true;
    }

    // Dialog Contents

    @SuppressLint("SetTextI18n")
    private TextInputLayout createNumberField(Context context, int viewId, int number, String name) {
        // Builds a hinted numeric field whose inner EditText carries viewId; validate later finds
        // it by that id. The initial number is shown as text, with the cursor placed after it.
        EditText editText = ViewUtils.newTextInputEditText(context);
        editText.setId(viewId);
        editText.setText("" + number);
        ViewUtils.moveCursorToEndPosted(editText);
        // Plain TYPE_CLASS_NUMBER, without the signed flag, requests a digits-only keyboard with
        // no minus sign.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // NEXT moves focus to the following field, and NO_EXTRACT_UI keeps the editor inline
        // rather than full-screen in landscape.
        editText.setImeOptions(
                EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        TextInputLayout layout = ViewUtils.newTextInputLayout(context);
        layout.addView(editText);
        layout.setHint(name);
        return layout;
    }

    /**
     * In ratio mode only the button label changes. In Size mode, a cropPosition of -1 or outside
     * 0..8 enables every child of linearLayout (the X/Y row) so coordinates can be typed. An
     * anchor disables them, because processBitmap then derives X and Y from the anchor and ignores
     * the typed values.
     */
    private void updateSelection(Context context, boolean ratio, Button button, LinearLayout linearLayout) {
        if (ratio) {
            button.setText(AnchorPosition.getLabel(context, cropRatioPosition));
        } else {
            if (cropPosition < 0 || cropPosition > 8) {
                for(int i = 0, count = linearLayout.getChildCount(); i < count; i++) {
                    View child = linearLayout.getChildAt(i);
                    child.setEnabled(true);
                }
                button.setText("(X, Y)");
            } else {
                for(int i = 0, count = linearLayout.getChildCount(); i < count; i++) {
                    View child = linearLayout.getChildAt(i);
                    child.setEnabled(false);
                }
                button.setText(AnchorPosition.getLabel(context, cropPosition));
            }
        }
    }

    /**
     * Bound indices hold: 0 the mode radios, 1 the anchor picker, 2 the X/Y and left/top rows, 3
     * the size, right/bottom and ratio rows, and 4 the circle checkbox. The radio listener then
     * shows only the rows the chosen mode needs.
     */
    @Override
    public void setupPage(final BasePage page, final Context context) {
        final LinearLayout.LayoutParams lp_WC = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_WC.weight = 1f;
        RadioGroup.LayoutParams rllp_WC = new RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rllp_WC.weight = 1f;

        // 0
        // Create Crop Type
        final String titleCropSize = getString(146);
        final String titleCropOffset = getString(161);
        final String titleCropRatio = getString(147);
        RadioGroup cropOptionRadios = new RadioGroup(context);
        cropOptionRadios.setOrientation(LinearLayout.HORIZONTAL);
        final RadioButton buttonSize = ViewUtils.newStartCenteredCompatView(context);
        // Ids 1000 and 2000 are read back by validate to decide the mode; anything else counts as
        // Ratio.
        buttonSize.setId(1000);
        buttonSize.setText(titleCropSize);
        cropOptionRadios.addView(buttonSize, rllp_WC);
        final RadioButton buttonOffset = ViewUtils.newStartCenteredCompatView(context);
        buttonOffset.setId(2000);
        buttonOffset.setText(titleCropOffset);
        cropOptionRadios.addView(buttonOffset, rllp_WC);
        final RadioButton buttonRatio = ViewUtils.newStartCenteredCompatView(context);
        buttonRatio.setId(3000);
        buttonRatio.setText(titleCropRatio);
        cropOptionRadios.addView(buttonRatio, rllp_WC);
        // The order of bindView calls defines the indices 0..4 that validate passes to
        // page.findView. Inserting a view here shifts every later index.
        page.bindView(cropOptionRadios);

        // 1
        // Create the Position Picker
        final LinearLayout positionPicker = new LinearLayout(context);
        positionPicker.setOrientation(LinearLayout.VERTICAL);
        // One button serves both anchor pickers; its click handler chooses between them by the
        // checked radio.
        final Button pickerButton = ViewUtils.newCompatFrameView(context);
        positionPicker.addView(pickerButton);
        page.bindView(positionPicker);

        // 2
        // Create Crop X/Y and Offset Left/Top
        final LinearLayout offsetLayout = new LinearLayout(context);
        offsetLayout.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout cropXYLayout = new LinearLayout(context);
        cropXYLayout.setOrientation(LinearLayout.HORIZONTAL);
        cropXYLayout.setGravity(Gravity.CENTER_VERTICAL);
        offsetLayout.addView(cropXYLayout);
        // The view ids 1100..3200 are looked up again by findViewById in validate, so they
        // must stay unique within each bound group.
        cropXYLayout.addView(createNumberField(context, 1100, cropX, "X"), lp_WC);
        TextView tv1 = ViewUtils.newStartAlignedTextView(context);
        tv1.setText("x");
        cropXYLayout.addView(tv1);
        cropXYLayout.addView(createNumberField(context, 1200, cropY, "Y"), lp_WC);
        final LinearLayout leftTopLayout = new LinearLayout(context);
        leftTopLayout.setOrientation(LinearLayout.HORIZONTAL);
        leftTopLayout.setGravity(Gravity.CENTER_VERTICAL);
        offsetLayout.addView(leftTopLayout);
        leftTopLayout.addView(createNumberField(context, 2100, cropLeft, LocaleManager.getString2(context, 103)), lp_WC);
        TextView tv2 = ViewUtils.newStartAlignedTextView(context);
        tv2.setText("x");
        leftTopLayout.addView(tv2);
        leftTopLayout.addView(createNumberField(context, 2200, cropTop, LocaleManager.getString2(context, 106)), lp_WC);
        page.bindView(offsetLayout);

        // 3
        // Create Crop Size and Ratio
        final LinearLayout sizeAndRatioLayout = new LinearLayout(context);
        sizeAndRatioLayout.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout cropSizeLayout = new LinearLayout(context);
        cropSizeLayout.setOrientation(LinearLayout.HORIZONTAL);
        cropSizeLayout.setGravity(Gravity.CENTER_VERTICAL);
        sizeAndRatioLayout.addView(cropSizeLayout);
        cropSizeLayout.addView(createNumberField(context, 1300, cropWidth, LocaleManager.getString2(context, 98)), lp_WC);
        TextView tv3 = ViewUtils.newStartAlignedTextView(context);
        tv3.setText("x");
        cropSizeLayout.addView(tv3);
        cropSizeLayout.addView(createNumberField(context, 1400, cropHeight, LocaleManager.getString2(context, 99)), lp_WC);
        final LinearLayout rightBottomLayout = new LinearLayout(context);
        rightBottomLayout.setGravity(Gravity.CENTER_VERTICAL);
        rightBottomLayout.setOrientation(LinearLayout.HORIZONTAL);
        sizeAndRatioLayout.addView(rightBottomLayout);
        rightBottomLayout.addView(createNumberField(context, 2300, cropRight, LocaleManager.getString2(context, 105)), lp_WC);
        TextView tv4 = ViewUtils.newStartAlignedTextView(context);
        tv4.setText("x");
        rightBottomLayout.addView(tv4);
        rightBottomLayout.addView(createNumberField(context, 2400, cropBottom, LocaleManager.getString2(context, 108)), lp_WC);
        final LinearLayout cropRatioLayout = new LinearLayout(context);
        cropRatioLayout.setOrientation(LinearLayout.HORIZONTAL);
        cropRatioLayout.setGravity(Gravity.CENTER_VERTICAL);
        sizeAndRatioLayout.addView(cropRatioLayout);
        TextInputLayout editTextRatioWidth = createNumberField(context, 3100, cropRatioWidth, LocaleManager.getString2(context, 98));
        cropRatioLayout.addView(editTextRatioWidth, lp_WC);
        TextView tv5 = ViewUtils.newStartAlignedTextView(context);
        tv5.setText(":");
        cropRatioLayout.addView(tv5);
        final TextInputLayout editTextRatioHeight = createNumberField(context, 3200, cropRatioHeight, LocaleManager.getString2(context, 99));
        cropRatioLayout.addView(editTextRatioHeight, lp_WC);
        ImageButton swapButton = ViewUtils.newPlainCompatViewH(context);
        swapButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_swap));
        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exchanges the text of the two ratio fields, so 16 : 9 becomes 9 : 16.
                Editable te = editTextRatioWidth.getEditText().getText();
                editTextRatioWidth.getEditText().setText(editTextRatioHeight.getEditText().getText());
                editTextRatioHeight.getEditText().setText(te);
            }
        });
        cropRatioLayout.addView(swapButton);
        ImageButton presets = ViewUtils.newPlainCompatViewH(context);
        presets.setImageDrawable(LocaleManager.getThemeTintedDrawable(
                context, R.drawable.ic_preset));
        presets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast requires the page's context to be a BaseActivity.
                showPresetPicker((BaseActivity) context,
                        editTextRatioWidth.getEditText(), editTextRatioHeight.getEditText());
            }
        });
        cropRatioLayout.addView(presets);
        page.bindView(sizeAndRatioLayout);

        // 4
        final CheckBox circularCheck = ViewUtils.newStartCenteredView(context);
        circularCheck.setText(LocaleManager.getString2(context, 647));
        circularCheck.setChecked(cropCircular);
        page.bindView(circularCheck);

        // Picker
        pickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is hidden in Offset mode, so a click when Size is unchecked comes
                // from Ratio mode and opens the ratio-anchor picker.
                if (buttonSize.isChecked()) {
                    showPositionPicker(context, pickerButton, cropXYLayout);
                } else {
                    showRatioPicker(context, pickerButton, cropXYLayout);
                }
            }
        });

        // Sets the button label once before the radio listener below runs; the listener refreshes
        // it again for Size and Ratio.
        updateSelection(context, "Ratio".equals(cropMode), pickerButton, cropXYLayout);

        // Views
        {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Size shows the picker, X/Y and width/height, Offset shows only the four
                    // insets, and Ratio shows the picker and the ratio row. Hidden rows keep their
                    // text, and validate still reads it.
                    if (buttonSize.isChecked()) {
                        pickerButton.setVisibility(View.VISIBLE);
                        updateSelection(context, false, pickerButton, cropXYLayout);
                        cropXYLayout.setVisibility(View.VISIBLE);
                        leftTopLayout.setVisibility(View.GONE);
                        cropSizeLayout.setVisibility(View.VISIBLE);
                        rightBottomLayout.setVisibility(View.GONE);
                        cropRatioLayout.setVisibility(View.GONE);
                    } else if (buttonOffset.isChecked()) {
                        pickerButton.setVisibility(View.GONE);
                        cropXYLayout.setVisibility(View.GONE);
                        leftTopLayout.setVisibility(View.VISIBLE);
                        cropSizeLayout.setVisibility(View.GONE);
                        rightBottomLayout.setVisibility(View.VISIBLE);
                        cropRatioLayout.setVisibility(View.GONE);
                    } else {
                        pickerButton.setVisibility(View.VISIBLE);
                        updateSelection(context, true, pickerButton, cropXYLayout);
                        cropXYLayout.setVisibility(View.GONE);
                        leftTopLayout.setVisibility(View.GONE);
                        cropSizeLayout.setVisibility(View.GONE);
                        rightBottomLayout.setVisibility(View.GONE);
                        cropRatioLayout.setVisibility(View.VISIBLE);
                    }
                }
            };
            buttonSize.setOnClickListener(listener);
            buttonOffset.setOnClickListener(listener);
            buttonRatio.setOnClickListener(listener);

            // setChecked does not fire the click listener, so the listener is called directly to
            // apply the initial visibility.
            if ("Offset".equals(cropMode)) {
                buttonOffset.setChecked(true);
                listener.onClick(buttonOffset);
            } else if ("Ratio".equals(cropMode)) {
                buttonRatio.setChecked(true);
                listener.onClick(buttonRatio);
            } else {
                // A null or unknown mode is normalized here so the field matches the radio being
                // checked.
                cropMode = "Size";

                buttonSize.setChecked(true);
                listener.onClick(buttonSize);
            }
        }
    }

    /**
     * Copies every field from the bound views whatever the mode, parsing each with 0 as the
     * default, and then checks only the active mode. It returns a rendered error naming the
     * offending value, or null when the settings are accepted.
     */
    @Override
    public String validate(BasePage page) {
        // Crop X/Y and Offset Left/Top
        View cropOffsetGroup = page.findView(2);
        cropX = ViewUtils.parseIntOrDefault(
                (EditText) cropOffsetGroup.findViewById(1100),
                0);
        cropY = ViewUtils.parseIntOrDefault(
                (EditText) cropOffsetGroup.findViewById(1200),
                0);
        cropLeft = ViewUtils.parseIntOrDefault(
                (EditText) cropOffsetGroup.findViewById(2100),
                0);
        cropTop = ViewUtils.parseIntOrDefault(
                (EditText) cropOffsetGroup.findViewById(2200),
                0);

        // Crop size and Ratio
        View cropSizeAndRatioGroup = page.findView(3);
        cropWidth = ViewUtils.parseIntOrDefault(
                (EditText) cropSizeAndRatioGroup.findViewById(1300),
                0);
        cropHeight = ViewUtils.parseIntOrDefault(
                (EditText) cropSizeAndRatioGroup.findViewById(1400),
                0);
        cropRight = ViewUtils.parseIntOrDefault(
                (EditText) cropSizeAndRatioGroup.findViewById(2300),
                0);
        cropBottom = ViewUtils.parseIntOrDefault(
                (EditText) cropSizeAndRatioGroup.findViewById(2400),
                0);
        cropRatioWidth = ViewUtils.parseIntOrDefault(
                (EditText) cropSizeAndRatioGroup.findViewById(3100),
                0);
        cropRatioHeight = ViewUtils.parseIntOrDefault(
                (EditText) cropSizeAndRatioGroup.findViewById(3200),
                0);

        // Circular
        CheckBox circularCheck = (CheckBox) page.findView(4);
        cropCircular = circularCheck.isChecked();

        // Crop Type
        View typeRadios = page.findView(0);
        RadioButton buttonSize = typeRadios.findViewById(1000);
        RadioButton buttonOffset = typeRadios.findViewById(2000);
        // Size needs a width and height of at least 1; where the box lands relative to the image
        // is not checked.
        if (buttonSize.isChecked()) {
            cropMode = "Size";
            if (cropWidth < 1) {
                Template template = new Template(getString(255));
                template.setValue("name", getString(98));
                return template.render();
            }
            if (cropHeight < 1) {
                Template template = new Template(getString(255));
                template.setValue("name", getString(99));
                return template.render();
            }
        } else if (buttonOffset.isChecked()) {
            cropMode = "Offset";
            // Offset fails only when all four insets are 0 or less; a single positive inset
            // passes.
            if (cropLeft <= 0 && cropTop <= 0 && cropRight <= 0 && cropBottom <= 0) {
                Template template = new Template(getString(255));
                template.setValue("name", getString(103)
                        + "/" + getString(106)
                        + "/" + getString(105)
                        + "/" + getString(108));
                return template.render();
            }
        } else { // Ratio
            cropMode = "Ratio";
            // Both terms must be positive, which also keeps the divisions in processBitmap's Ratio
            // branch away from zero.
            if (cropRatioWidth <= 0 || cropRatioHeight <= 0) {
                Template template = new Template(getString(255));
                template.setValue("name", getString(147));
                return template.render();
            }
        }
        return null;
    }

    /**
     * Computes the crop box CX, CY, CW, CH in source pixels (W x H) and scales it to the loaded
     * bitmap (WW x HH) when that is smaller. It narrows the box to a centered square when circular
     * is set, draws that region into a new CW x CH bitmap, and records the output size on the job.
     * It returns null after setting an error message if the output cannot be allocated.
     */
    @Override
    protected Bitmap processBitmap(ImageJob job, Bitmap bitmap) {
        int WW = bitmap.getWidth();
        int HH = bitmap.getHeight();
        // Settings are interpreted against the source size rather than the loaded bitmap, so
        // insets and anchors mean the same pixels at any load scale.
        int W = job.sourceWidth;
        int H = job.sourceHeight;
        // Starts as the whole loaded bitmap, but each mode branch below assigns all four values.
        int CW = WW, CH = HH;
        int CX = 0, CY = 0;
        int dstBitmapWidth;
        int dstBitmapHeight;

        if ("Offset".equals(cropMode)) {
            CX = cropLeft;
            CY = cropTop;
            // For example, W = 400 with left 10 and right 20 gives CW = 370. Insets that meet or
            // cross make CW 0 or less, which is then raised to 1.
            CW = W - cropRight - CX;
            CH = H - cropBottom - CY;
            if (CW <= 0) {
                CW = 1;
            }
            if (CH <= 0) {
                CH = 1;
            }
        } else if ("Ratio".equals(cropMode)) {
            // The terms are read crosswise: checkWidth holds the height term and checkHeight holds
            // the width term.
            int checkWidth = cropRatioHeight;
            int checkHeight = cropRatioWidth;
            int selectionWidth, selectionHeight;
            // True when the image is narrower than the ratio, so width is the limit. For example,
            // 400 x 300 at 16:9: 400*9 = 3600 < 300*16 = 4800, giving width 400 and height
            // 400*9/16 = 225. The width is then recomputed from the height, 225*16/9 = 400.
            // Integer division can trim it: 300 x 400 at 16:9 gives height 168, then width
            // 168*16/9 = 298.
            if (W * checkWidth < H * checkHeight) {
                selectionWidth = W;
                selectionHeight = W * checkWidth / checkHeight;
                if (checkHeight > checkWidth) {
                    selectionWidth = selectionHeight * checkHeight / checkWidth;
                }
            } else {
                selectionHeight = H;
                // Here the image is at least as wide as the ratio, so height is the limit. For
                // example, 400 x 300 at 1:1 gives 300 x 300. At 9:16 the width is 300*9/16 = 168,
                // and the height is recomputed to 168*16/9 = 298.
                selectionWidth = H * checkHeight / checkWidth;
                if (checkWidth > checkHeight) {
                    selectionHeight = selectionWidth * checkWidth / checkHeight;
                }
            }
            // Tiny images or extreme ratios can round a side down to 0, which is raised to 1 here.
            if (selectionWidth <= 0) selectionWidth = 1;
            if (selectionHeight <= 0) selectionHeight = 1;
            CW = selectionWidth;
            CH = selectionHeight;

            int cx, cy;
            // Centered anchors split the leftover space, e.g. CC for a 300 x 300 box in a 400 x
            // 300 image gives (50, 0).
            switch (cropRatioPosition) {
                case 0: { // LT
                    cx = 0;
                    cy = 0;
                    break;
                }
                case 1: { // CT
                    cx = (W - selectionWidth) / 2;
                    cy = 0;
                    break;
                }
                case 2: { // RT
                    cx = W - selectionWidth;
                    cy = 0;
                    break;
                }
                case 3: { // LC
                    cx = 0;
                    cy = (H - selectionHeight) / 2;
                    break;
                }
                // Any value outside 0..8 falls through to the centered placement.
                default:
                case 4: { // CC
                    cx = (W - selectionWidth) / 2;
                    cy = (H - selectionHeight) / 2;
                    break;
                }
                case 5: { // RC
                    cx = W - selectionWidth;
                    cy = (H - selectionHeight) / 2;
                    break;
                }
                case 6: { // LB
                    cx = 0;
                    cy = H - selectionHeight;
                    break;
                }
                case 7: { // CB
                    cx = (W - selectionWidth) / 2;
                    cy = H - selectionHeight;
                    break;
                }
                case 8: { // RB
                    cx = W - selectionWidth;
                    cy = H - selectionHeight;
                    break;
                }
            }
            CX = cx;
            CY = cy;
        } else { // "Size"
            // Anchors place the cropWidth x cropHeight box. Offsets go negative when the box is
            // larger than the image, e.g. RB with a 500-wide crop on a 400-wide image gives CX =
            // -100.
            switch (cropPosition) {
                // -1 and every value outside 0..8 use the typed X and Y.
                default:
                case -1: { // Fixed Position (X, Y)
                    CX = cropX;
                    CY = cropY;
                    break;
                }
                case 0: { // LT
                    CX = 0;
                    CY = 0;
                    break;
                }
                case 1: { // CT
                    CX = (W - cropWidth) / 2;
                    CY = 0;
                    break;
                }
                case 2: { // RT
                    CX = W - cropWidth;
                    CY = 0;
                    break;
                }
                case 3: { // LC
                    CX = 0;
                    CY = (H - cropHeight) / 2;
                    break;
                }
                case 4: { // CC
                    CX = (W - cropWidth) / 2;
                    CY = (H - cropHeight) / 2;
                    break;
                }
                case 5: { // RC
                    CX = W - cropWidth;
                    CY = (H - cropHeight) / 2;
                    break;
                }
                case 6: { // LB
                    CX = 0;
                    CY = H - cropHeight;
                    break;
                }
                case 7: { // CB
                    CX = (W - cropWidth) / 2;
                    CY = H - cropHeight;
                    break;
                }
                case 8: { // RB
                    CX = W - cropWidth;
                    CY = H - cropHeight;
                    break;
                }
            }
            CW = cropWidth;
            CH = cropHeight;
        }

        // Each axis is scaled by its own ratio. For example, W = 4000 and WW = 1000 give wr =
        // 0.25, so CX 200 becomes 50 and CW 1000 becomes 250. The compound *= truncates back to
        // int, and the width and height never fall below 1.
        if (W > WW || H > HH) { // Should Scale Crop, Because bitmap was scaled down
            float wr = ((float)WW) / W, hr = ((float)HH) / H;
            CX *= wr;
            CY *= hr;
            CW = (int) Math.max(CW * wr, 1);
            CH = (int) Math.max(CH * hr, 1);
        }
        // End of Calculation

        // Square area centered in the crop for the circle
        if (cropCircular) {
            // For example, CW 300 and CH 200 move CX right by 50 and set CW to 200, which keeps
            // the square centered in the old box.
            if (CW < CH) {
                CY += (CH - CW) / 2;
                CH = CW;
            } else if (CW > CH) {
                CX += (CW - CH) / 2;
                CW = CH;
            }
        }
        // Create Output Bitmap
        Bitmap dstBitmap;
        try {
            dstBitmapWidth = CW;
            dstBitmapHeight = CH;
            // The output takes the source bitmap's config and the final CW x CH, after scaling and
            // squaring.
            dstBitmap = BitmapUtils.createBitmap(dstBitmapWidth, dstBitmapHeight, bitmap.getConfig());
        } catch (LException e) {
            String err = getString(39);
            // Out-of-memory gets its own message; any other allocation failure gets a general one.
            if (e instanceof LOutOfMemoryException) {
                err = getString(24);
            }
            setErrorMessage(err);
            return null;
        }
        Canvas cs = new Canvas(dstBitmap);
        if (cropCircular) {
            // CLAMP repeats the source's edge pixels beyond its bounds, and the shader samples in
            // source coordinates.
            paint.setShader(new BitmapShader(
                    bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            // The radius is half the square's side, so the circle touches all four edges of the
            // output.
            float r = Math.min(CW, CH) * 0.5f;
            Path path = new Path();
            path.addCircle(CX + CW * 0.5f, CY + CH * 0.5f,
                    r, Path.Direction.CW);
            // Shifting the canvas by the crop origin puts source point (CX, CY) at the output's
            // (0, 0). A circle centered in source coordinates therefore fills the output.
            cs.translate(-CX, -CY);
            cs.drawPath(path, paint);
            // Detaching the shader stops the shared paint from keeping this image's shader for the
            // next draw.
            paint.setShader(null);
        } else {
            // Drawing at (-CX, -CY) puts the crop region at the output's top-left; everything
            // outside the crop falls off the output.
            BitmapUtils.drawBitmap(cs, bitmap, -CX, -CY, paint, false);
        }
        BitmapUtils.releaseCanvas(cs);

        // Records the actual pixel size after scaling and squaring, which can differ from the
        // typed width and height.
        job.outputWidth = dstBitmap.getWidth();
        job.outputHeight = dstBitmap.getHeight();
        return dstBitmap;
    }
}
