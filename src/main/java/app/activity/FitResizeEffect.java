/*
 * Saves an image resized to fit a fixed width × height canvas. The source is scaled by the smaller
 * of the two ratios (capped at 1 when noEnlargement is set) and placed by percentage offsets, and
 * the spare area is filled with the background colour. setupPage builds the size fields, checkbox,
 * colour swatch and two offset sliders; validate reads them back into the fields and checks the
 * size against getMaxPixels. saveSettings and loadSettings persist the six values, and writeImage
 * loads, transforms and encodes the result to the temp path.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import app.filesaver.Template;
import base.settings.SettingsStore;
import lib.exception.LException;
import lib.exception.LOutOfMemoryException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.ui.widget.ColorPicker3;
import lib.ui.widget.LColorCodeView;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

public class FitResizeEffect extends ImageSaveTask {
    /**
     * Output canvas size, 0 until loadSettings supplies 800×600 or the stored values.
     */
    private int fitWidth = 0;
    private int fitHeight = 0;
    /**
     * Offsets are percentages (0 to 100) of the spare space placed before the image on each axis;
     * 50 centres it.
     */
    private int offsetX = 50;
    private int offsetY = 50;
    /**
     * ARGB fill for the area the scaled image does not cover; the colour picker writes it
     * directly.
     */
    int backgroundColor = 0;
    /**
     * When true, the source can only shrink or stay at its size, never grow.
     */
    private boolean noEnlargement = true;
    /**
     * Bitmap filtering gives smoother scaling when the canvas is scaled in processBitmap.
     */
    private final Paint paint;

    public FitResizeEffect(Context context, String filterName, String pageName) {
        super(context, filterName, pageName);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setDither(false);
        this.paint.setFilterBitmap(true);
    }

    @Override
    public void saveSettings(SettingsStore.FilterValues values) {
        values.putInt("FitWidth", this.fitWidth);
        values.putInt("FitHeight", this.fitHeight);
        values.putInt("FitOffsetX", this.offsetX);
        values.putInt("FitOffsetY", this.offsetY);
        values.putInt("FitBackgroundColor", this.backgroundColor);
        values.putBoolean("FitNoEnlargement", this.noEnlargement);
    }

    @Override
    public void loadSettings(SettingsStore.FilterValues values) {
        // Defaults: 800×600, centred offsets, colour 0 and no enlargement.
        this.fitWidth = values.getInt("FitWidth", 800);
        this.fitHeight = values.getInt("FitHeight", 600);
        this.offsetX = values.getInt("FitOffsetX", 50);
        this.offsetY = values.getInt("FitOffsetY", 50);
        this.backgroundColor = values.getInt("FitBackgroundColor", 0);
        this.noEnlargement = values.getBoolean("FitNoEnlargement", true);
    }

    @Override
    protected boolean writeImage(Context context, ImageJob state) {
        // getMaxPixels() is passed here as the same pixel limit that validate checks the
        // requested size against.
        Bitmap bmp = loadBitmap(context, state, getMaxPixels());
        // A null bitmap means loading failed.
        if (bmp == null) {
            return false;
        }
        // The source is recycled right after processing; a null result means processBitmap has
        // already set the error message.
        Bitmap result = processBitmap(state, bmp);
        BitmapUtils.recycle(bmp);
        if (result == null) {
            return false;
        }
        try {
            LBitmapCodec.saveBitmap(result, state.tempPath, state.options.format, state.options.quality, state.options.backgroundColor, state.options.extras);
            return true;
        } catch (LException e) {
            e.printStackTrace();
            setErrorMessage(getString(254) + ": #1");
            return false;
        } finally {
            // The result is recycled whether encoding succeeds or fails.
            BitmapUtils.recycle(result);
        }
    }

    @Override
    public void setupPage(BasePage page, Context context) {
        // Three views are bound to the page in order, and validate finds them by index (0,
        // 1, 2) and by ids 1000 to 1400. Keep the indexes and ids in step.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout sizeLayout = new LinearLayout(context);
        sizeLayout.setOrientation(LinearLayout.HORIZONTAL);
        sizeLayout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(sizeLayout, param);
        // Width and height fields hold digits only and show the current field values.
        EditText widthEdit = ViewUtils.newTextInputEditText(context);
        widthEdit.setId(1000);
        widthEdit.setText("" + this.fitWidth);
        ViewUtils.moveCursorToEndPosted(widthEdit);
        widthEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        widthEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        TextInputLayout widthLayout = ViewUtils.newTextInputLayout(context);
        widthLayout.addView(widthEdit);
        widthLayout.setHint(LocaleManager.getString2(context, 98));
        sizeLayout.addView(widthLayout, param);
        TextView textView = ViewUtils.newStartAlignedTextView(context);
        textView.setText("x");
        sizeLayout.addView(textView);
        EditText heightEdit = ViewUtils.newTextInputEditText(context);
        heightEdit.setId(1100);
        heightEdit.setText("" + this.fitHeight);
        ViewUtils.moveCursorToEndPosted(heightEdit);
        heightEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        heightEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        TextInputLayout heightLayout = ViewUtils.newTextInputLayout(context);
        heightLayout.addView(heightEdit);
        heightLayout.setHint(LocaleManager.getString2(context, 99));
        sizeLayout.addView(heightLayout, param);
        LinearLayout optionsRow = new LinearLayout(context);
        optionsRow.setOrientation(LinearLayout.HORIZONTAL);
        optionsRow.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(optionsRow, param);
        CheckBox checkBox = ViewUtils.newStartCenteredView(context);
        checkBox.setId(1200);
        checkBox.setText(LocaleManager.getString2(context, 657));
        checkBox.setChecked(this.noEnlargement);
        optionsRow.addView(checkBox, param);
        // The swatch shows backgroundColor; its picker has a title, no dropper and alpha enabled.
        final LColorCodeView colorView = new LColorCodeView(context);
        colorView.setColor(this.backgroundColor);
        colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPicker3 colorPicker = new ColorPicker3() {
                    @Override
                    public int getColor() {
                        return FitResizeEffect.this.backgroundColor;
                    }

                    @Override
                    public void setColor(int value) {
                        // The picker writes straight into the field; validate does not read
                        // the colour back from the view.
                        FitResizeEffect.this.backgroundColor = value;
                        colorView.setColor(FitResizeEffect.this.backgroundColor);
                    }
                };
                colorPicker.setTitle(LocaleManager.getString2(context, 136));
                colorPicker.setDropperEnabled(false);
                colorPicker.setAlphaEnabled(true);
                colorPicker.createView(context);
            }
        });
        optionsRow.addView(colorView, param);
        // First bound view (index 0): size fields, checkbox and swatch.
        page.bindView(layout);
        LSlider offsetXSlider = new LSlider(context);
        offsetXSlider.setId(1300);
        // Range 0 to 100 matches the percentage used in processBitmap.
        offsetXSlider.setRange(0, 100);
        offsetXSlider.setProgress(this.offsetX);
        offsetXSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
            @Override
            public void onStartTrackingTouch(LSlider slider) {
            }

            @Override
            public void onStopTrackingTouch(LSlider slider) {
            }

            @Override
            public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
                // The sliders update the fields live, and validate reads them again anyway.
                FitResizeEffect.this.offsetX = progress;
            }

            @Override
            public String formatValue(int value) {
                return null;
            }
        });
        // Caps the label buttons at 120dp so the sliders keep most of the row.
        int buttonMaxWidth = LocaleManager.dpToPx(context, 120);
        LRangeButton offsetXButton = new LRangeButton(offsetXSlider, context);
        offsetXButton.setText(LocaleManager.getString2(context, 161) + "(X)");
        offsetXButton.setMaxWidth(buttonMaxWidth);
        LinearLayout offsetXRow = new LinearLayout(context);
        offsetXRow.setOrientation(LinearLayout.HORIZONTAL);
        offsetXRow.addView(offsetXButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        offsetXRow.addView(offsetXSlider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        // Second bound view (index 1), searched for id 1300.
        page.bindView(offsetXRow);
        LSlider offsetYSlider = new LSlider(context);
        // Third bound view (index 2), searched for id 1400.
        offsetYSlider.setId(1400);
        offsetYSlider.setRange(0, 100);
        offsetYSlider.setProgress(this.offsetY);
        offsetYSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
            @Override
            public void onStartTrackingTouch(LSlider slider) {
            }

            @Override
            public void onStopTrackingTouch(LSlider slider) {
            }

            @Override
            public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
                FitResizeEffect.this.offsetY = progress;
            }

            @Override
            public String formatValue(int value) {
                return null;
            }
        });
        LRangeButton offsetYButton = new LRangeButton(offsetYSlider, context);
        offsetYButton.setText(LocaleManager.getString2(context, 161) + "(Y)");
        offsetYButton.setMaxWidth(buttonMaxWidth);
        LinearLayout offsetYRow = new LinearLayout(context);
        offsetYRow.setOrientation(LinearLayout.HORIZONTAL);
        offsetYRow.addView(offsetYButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        offsetYRow.addView(offsetYSlider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
        page.bindView(offsetYRow);
    }

    @Override
    public String validate(BasePage page) {
        EditText widthEdit = (EditText) page.findView(0).findViewById(1000);
        this.fitWidth = ViewUtils.parseIntOrDefault(widthEdit, 0);
        EditText heightEdit = (EditText) page.findView(0).findViewById(1100);
        this.fitHeight = ViewUtils.parseIntOrDefault(heightEdit, 0);
        this.noEnlargement = ((CheckBox) page.findView(0).findViewById(1200)).isChecked();
        LSlider offsetXSlider = (LSlider) page.findView(1).findViewById(1300);
        this.offsetX = offsetXSlider.getProgress();
        LSlider offsetYSlider = (LSlider) page.findView(2).findViewById(1400);
        this.offsetY = offsetYSlider.getProgress();
        long limit = getMaxPixels();
        // Valid only when both sides are positive and their product fits the limit. The product is
        // computed as a long so large sides cannot overflow int.
        if (this.fitWidth > 0 && this.fitHeight > 0 && ((long) this.fitWidth) * ((long) this.fitHeight) <= limit) {
            return null;
        }
        Template template = new Template(getString(197));
        int maxWidth = this.fitWidth;
        int maxHeight = this.fitHeight;
        // With an assumed limit of 40,000,000, an input of 40000×1500 gives 30000×1333, and
        // 5000×9000 gives 5000×8000.
        if (maxWidth >= 1 && maxHeight >= 1) {
            if (maxWidth > 30000) {
                maxHeight = (int) (limit / 30000);
                maxWidth = 30000;
            } else if (maxHeight > 30000) {
                maxWidth = (int) (limit / 30000);
                maxHeight = 30000;
            } else if (((long) maxWidth) * ((long) maxHeight) > limit) {
                maxHeight = (int) (limit / ((long) maxWidth));
            }
        } else {
            // Non-positive input suggests a square: a limit of 16,000,000 gives 4000×4000.
            maxHeight = (int) Math.sqrt((double) limit);
            maxWidth = maxHeight;
        }
        template.setValue("maxWidth", "" + maxWidth);
        template.setValue("maxHeight", "" + maxHeight);
        return template.render();
    }

    @Override
    protected Bitmap processBitmap(ImageJob state, Bitmap bmp) {
        Bitmap result;
        try {
            result = BitmapUtils.createBitmap(this.fitWidth, this.fitHeight, bmp.getConfig());
        } catch (LException e) {
            // Out-of-memory reports message 24; any other creation failure reports 39.
            if (e instanceof LOutOfMemoryException) {
                setErrorMessage(getString(24));
            } else {
                setErrorMessage(getString(39));
            }
            return null;
        }
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();
        float scale = Math.min(((float) this.fitWidth) / ((float) bmpWidth), ((float) this.fitHeight) / ((float) bmpHeight));
        if (this.noEnlargement) {
            scale = Math.min(scale, 1.0f);
        }
        Canvas canvas = new Canvas(result);
        // Splits the ARGB int into its four channels for drawARGB.
        canvas.drawARGB((this.backgroundColor >> 24) & 255, (this.backgroundColor >> 16) & 255, (this.backgroundColor >> 8) & 255, this.backgroundColor & 255);
        canvas.scale(scale, scale);
        BitmapUtils.drawBitmap(canvas, bmp, ((((float) this.fitWidth) / scale) - ((float) bmpWidth)) * this.offsetX / 100.0f, ((((float) this.fitHeight) / scale) - ((float) bmpHeight)) * this.offsetY / 100.0f, this.paint, false);
        BitmapUtils.releaseCanvas(canvas);
        // The output size recorded in the job is the fit canvas, not the scaled image size.
        state.outputWidth = result.getWidth();
        state.outputHeight = result.getHeight();
        return result;
    }
}
