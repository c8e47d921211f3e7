/*
 * Builds the bottom controls of the photo editor's fit-resize page and keeps them in step with the
 * photo view. Photo-view events drive onEvent, which loads the image size and stored options.
 * refreshSizeButtons then fills up to maxCount quick-size buttons, first from the recent-size list
 * stored under "Resize.Fit.Size" and then from presetSizes. Size buttons, the preset popup and the
 * custom-size dialog all end in getPhotoView().setResizeSize, and the apply action adds the
 * applied size to the recent list. Background colour, no-enlargement and X/Y offsets go straight
 * to the photo view; the colour and no-enlargement flag are also kept in SettingsStore under keys
 * built from getPageKey().
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.List;

import app.activity.imageoptions.CellGrid;
import app.activity.imageoptions.ManualSizeDialog;
import app.editor.ToolEvent;
import app.format.UnitConverter;
import app.res.LocaleManager;
import base.settings.SettingsStore;
import app.storage.DisplayUtil;
import lib.ui.widget.ColorFillView;
import lib.ui.widget.ColorPicker2;
import lib.ui.widget.ColorPicker3;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ViewUtils;

public class ResizeFitPanel extends BaseEditPanel {
    /**
     * Entries are in ascending pixel count (160x160 = 25,600 up to 2880x1800 = 5,184,000).
     * refreshSizeButtons depends on that order when it picks the first preset above the image size
     * and the first at or above maxPixels. showPresetSizes lists them two per row.
     */
    private final int[][] presetSizes = {
        {160, 160},
        {320, 200},
        {480, 320},
        {640, 480},
        {1024, 768},
        {1280, 1024},
        {1600, 1200},
        {1920, 1200},
        {2048, 1536},
        {2880, 1800},
    };

    /**
     * Starts at -1, which no real limit equals, so the first onLayoutChanged always sets maxCount
     * and fills the buttons. maxCount is how many size slots may show a size; slots at or past it
     * are hidden.
     */
    private int lastLimit = -1;
    private int maxCount = 3;
    private LinearLayout buttonRow;
    private ColorFillView colorButton;
    private CheckBox noEnlargeCheck;
    private Button offsetButton;
    private ImageButton moreButton;
    /**
     * Seven slots. sizeValues is what the click handlers read, and recentSizes is the scratch
     * array refreshSizeButtons fills before copying into it.
     */
    private final Button[] sizeButtons = new Button[7];
    private final int[][] sizeValues = new int[7][];
    private final int[][] recentSizes = new int[7][];
    {
        // Each pair is allocated once here, so refreshSizeButtons and the click handlers can index
        // [i][0] and [i][1] without null checks.
        for (int i = 0; i < sizeValues.length; i++) {
            sizeValues[i] = new int[2];
            recentSizes[i] = new int[2];
        }
    }
    /**
     * Lays out the seven size buttons followed by the more button.
     */
    private CellGrid sizeGrid;
    private int imageWidth;
    private int imageHeight;
    /**
     * Upper bound on width times height, taken from the photo view in loadSettings. It ends the
     * preset window in refreshSizeButtons and limits the suggestion in updateSizeHint.
     */
    private long maxPixels;
    /**
     * Non-null only while the colour picker is hidden for dropper use. onEvent then forwards
     * picked colours to it or dismisses it.
     */
    private ColorPicker2 colorDialog;

    public ResizeFitPanel(PhotoEditLayout layoutView) {
        super(layoutView);
        buildControls(getContext());
    }

    @Override
    public String getPageKey() {
        return "Fit";
    }

    @Override
    public int getLayoutId() {
        return 1024;
    }

    /**
     * On a real layout change the limit is 3 below 600dp screen width and 5 otherwise; without a
     * change it is all 7 slots. Buttons are rebuilt only when the limit differs from the last one,
     * for example 3 to 5 when the screen widens from 400dp to 700dp. The grid is arranged on every
     * call.
     */
    @Override
    public void onLayoutChanged(boolean changed) {
        super.onLayoutChanged(changed);
        int limit;
        if (changed) {
            int w = DisplayUtil.getScreenWidthDp(getContext());
            if (w < 600) {
                limit = 3;
            } else {
                limit = 5;
            }
        } else {
            limit = sizeButtons.length;
        }
        if (lastLimit != limit) {
            lastLimit = limit;
            maxCount = lastLimit;
            refreshSizeButtons();
        }
        sizeGrid.arrangeCells(changed);
    }

    @Override
    public boolean canEdit() {
        return !isActionReady();
    }

    /**
     * Must run before refreshSizeButtons, which reads imageWidth, imageHeight and maxPixels.
     * onEvent keeps that order.
     */
    private void loadSettings(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        maxPixels = getPhotoView().getMaxResizePixels();
        colorButton.setColor(getPhotoView().getResizeFitBackgroundColor());
        noEnlargeCheck.setChecked(getPhotoView().getResizeFitNoEnlargement());
    }

    private void buildControls(final Context context) {
        // The apply action reads the resize size before loadPhoto runs. It then stores the pair as
        // text "w,h", the format that refreshSizeButtons and showPresetSizes split on a comma.
        setActionParams(
                R.drawable.ic_menu_apply,
                LocaleManager.getString2(context, 49),
                new Runnable() {
                    @Override
                    public void run() {
                        int width = getPhotoView().getResizeWidth();
                        int height = getPhotoView().getResizeHeight();
                        loadPhoto((String) null);
                        List<SettingsStore.PrefEntry> sizes = SettingsStore.getInstance().getEntries("Resize.Fit.Size");
                        SettingsStore.getInstance().addEntry("Resize.Fit.Size", sizes, width + "," + height, 10);
                    }
                }
        );

        LinearLayout.LayoutParams fullWidth = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int bottomPad = LocaleManager.getDimensionSize(context, R.dimen.tab_bottom_row_padding_bottom);
        ColorStateList tint = LocaleManager.getIconTintColor(context);

        // Holds the no-enlargement check box and the offset, colour and edit buttons. It goes into
        // the photo bottom layout, while the size grid goes into getBottomLayout.
        buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER_VERTICAL);
        buttonRow.setPadding(0, 0, 0, bottomPad);
        getPhotoBottomLayout().addView(buttonRow, fullWidth);

        LinearLayout checkRow = new LinearLayout(context);
        checkRow.setOrientation(LinearLayout.HORIZONTAL);
        // Zero width with weight 1 lets the check box take whatever width the wrap-content buttons
        // leave.
        buttonRow.addView(checkRow, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        noEnlargeCheck = ViewUtils.newStartCenteredView(context);
        noEnlargeCheck.setText(LocaleManager.getString2(context, 657));
        noEnlargeCheck.setSingleLine(true);
        // The flag is applied to the photo view and saved under the same key onEvent reads, whose
        // default is true. postInvalidate redraws the preview.
        noEnlargeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = noEnlargeCheck.isChecked();
                getPhotoView().setResizeFitNoEnlargement(checked);
                SettingsStore.getInstance().putBoolean(getPageKey() + ".Fit.NoEnlargement", checked);
                getPhotoView().postInvalidate();
            }
        });
        checkRow.addView(noEnlargeCheck);

        LinearLayout.LayoutParams wrapWidth = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        wrapWidth.setMarginStart(LocaleManager.dpToPx(context, 4));
        offsetButton = ViewUtils.newCompatFrameView(context);
        offsetButton.setText(LocaleManager.getString2(context, 161));
        offsetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOffsetDialog();
            }
        });
        buttonRow.addView(offsetButton, wrapWidth);
        colorButton = new ColorFillView(context);
        colorButton.setMinimumWidth(LocaleManager.dpToPx(context, 48));
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker(getPhotoView().getResizeFitBackgroundColor());
            }
        });
        buttonRow.addView(colorButton, wrapWidth);
        ImageButton editButton = ViewUtils.newPlainCompatViewH(context);
        editButton.setMinimumWidth(LocaleManager.dpToPx(context, 48));
        editButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_edit, tint));
        editButton.setPadding(0, editButton.getPaddingTop(), 0, editButton.getPaddingBottom());
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomSizeDialog();
            }
        });
        buttonRow.addView(editButton, wrapWidth);

        ArrayList<View> sizeViews = new ArrayList<>();
        // index is a per-iteration copy, so each listener reads its own sizeValues slot at click
        // time. A later refresh changes what a button applies without new listeners. Text stays
        // empty until refreshSizeButtons runs.
        for (int i = 0; i < sizeButtons.length; i++) {
            Button button = ViewUtils.newCompatFrameView(context);
            button.setText("");
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
            int index = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPhotoView().setResizeSize(sizeValues[index][0], sizeValues[index][1]);
                }
            });
            sizeViews.add(button);
            sizeButtons[i] = button;
        }
        moreButton = ViewUtils.newPlainCompatViewH(context);
        moreButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_more, tint));
        moreButton.setPadding(0, moreButton.getPaddingTop(), 0, moreButton.getPaddingBottom());
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresetSizes();
            }
        });
        sizeViews.add(moreButton);
        // Receives eight views: the seven size buttons, then the more button.
        sizeGrid = new CellGrid(context, sizeViews, 1, 2);
        getBottomLayout().addView(sizeGrid, fullWidth);

        // Registers for event types 1, 2, 4, 20 and 21, the cases onEvent handles.
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 1, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 2, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 4, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 20, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 21, this);
    }

    /**
     * First pass copies valid recent entries into the slots until maxCount. If slots remain, a
     * window of presets fills them. startIndex is the first preset with more pixels than the
     * image, and endIndex (exclusive) is the first at or above maxPixels.
     */
    private void refreshSizeButtons() {
        int index = 0;
        List<SettingsStore.PrefEntry> sizes = SettingsStore.getInstance().getEntries("Resize.Fit.Size");
        for (SettingsStore.PrefEntry sizeEntry : sizes) {
            int width = 0;
            int height = 0;
            String[] text = sizeEntry.value.split(",");
            // Entries without a comma, or whose parts fail to parse, keep a zero and are skipped
            // by the positive check. If only the height fails, the width may be set but the height
            // stays 0.
            if (text.length >= 2) {
                try {
                    width = Integer.parseInt(text[0]);
                    height = Integer.parseInt(text[1]);
                } catch (Exception e) {
                    // ignored
                }
                if (width > 0 && height > 0 && index < maxCount) {
                    recentSizes[index][0] = width;
                    recentSizes[index][1] = height;
                    index++;
                }
            }
        }
        if (index < maxCount) {
            // Worked case: an 800x600 image (480,000) with maxPixels 3,000,000 gives startIndex 4
            // (1024x768) and endIndex 8 (2048x1536), so count is 4.
            long imagePixels = imageWidth * imageHeight;
            int startIndex = -1;
            int endIndex = -1;
            for (int i = 0; i < presetSizes.length; i++) {
                long size = (long) presetSizes[i][0] * presetSizes[i][1];
                if (startIndex == -1 && size > imagePixels) {
                    startIndex = i;
                }
                if (endIndex == -1 && size >= maxPixels) {
                    endIndex = i;
                }
            }
            // If no preset exceeds the image, the window starts as the last preset alone. If no
            // preset reaches maxPixels, it runs to the end of the list.
            if (startIndex == -1) {
                endIndex = presetSizes.length;
                startIndex = endIndex - 1;
            } else if (endIndex == -1) {
                endIndex = presetSizes.length;
            }
            int count = endIndex - startIndex;
            // A window shorter than maxCount is widened backwards so it ends at endIndex. This
            // includes a negative count when maxPixels is reached before the image size. In the
            // example, maxCount 5 gives start max(8-5, 0) = 3, filling 640x480 through 1920x1200;
            // maxCount 3 keeps start 4 and fills 1024x768, 1280x1024 and 1600x1200.
            if (count < maxCount) {
                startIndex = Math.max(endIndex - maxCount, 0);
            }
            for (int i = startIndex; i < endIndex; i++) {
                if (index < maxCount) {
                    recentSizes[index][0] = presetSizes[i][0];
                    recentSizes[index][1] = presetSizes[i][1];
                    index++;
                } else {
                    break;
                }
            }
        }
        // Clears the slots left over so no size from an earlier refresh survives.
        for (int i = index; i < sizeButtons.length; i++) {
            recentSizes[i][0] = 0;
            recentSizes[i][1] = 0;
        }
        // Slots with a size show "w x h". Empty slots below maxCount are INVISIBLE and keep their
        // grid cell; those at or past maxCount are GONE.
        for (int i = 0; i < sizeButtons.length; i++) {
            sizeValues[i][0] = recentSizes[i][0];
            sizeValues[i][1] = recentSizes[i][1];
            if (sizeValues[i][0] > 0 && sizeValues[i][1] > 0) {
                sizeButtons[i].setText(sizeValues[i][0] + " x " + sizeValues[i][1]);
                sizeButtons[i].setVisibility(View.VISIBLE);
            } else {
                sizeButtons[i].setVisibility(i >= maxCount ? View.GONE : View.INVISIBLE);
            }
        }
    }

    /**
     * Popup with every preset two per row, then a spacer, then the recent entries the size buttons
     * do not already show, also two per row. Any choice dismisses the popup and applies the size.
     */
    private void showPresetSizes() {
        Context context = getContext();
        final OverflowPopup popup = new OverflowPopup(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int minWidth = LocaleManager.dpToPx(context, 140);
        View.OnClickListener sizeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                Object tag = v.getTag();
                if (tag instanceof Long) {
                    // width in the upper 32 bits, height in the lower 32 bits
                    long packed = (Long) tag;
                    getPhotoView().setResizeSize((int) (packed >> 32), (int) (packed & 0xffffffffL));
                }
            }
        };
        LinearLayout row = null;
        for (int i = 0; i < presetSizes.length; i++) {
            // A new row starts at each even index, so presets pair up as (0,1), (2,3) and so on.
            if (row == null || i % 2 == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                layout.addView(row);
            }
            int width = presetSizes[i][0];
            int height = presetSizes[i][1];
            Button button = ViewUtils.newCompatFrameView(context);
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setMinimumWidth(minWidth);
            button.setText(width + " x " + height);
            // Packs width into the upper 32 bits and height into the lower, e.g. 1920x1200 becomes
            // (1920 << 32) + 1200. The listener undoes this with >> 32 and the low mask.
            button.setTag(Long.valueOf(((long) width << 32) + height));
            button.setOnClickListener(sizeListener);
            row.addView(button);
        }
        Space space = new Space(context);
        layout.addView(space, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LocaleManager.dpToPx(context, 8)));
        int recentCount = 0;
        int validCount = 0;
        LinearLayout recentRow = null;
        for (SettingsStore.PrefEntry sizeEntry : SettingsStore.getInstance().getEntries("Resize.Fit.Size")) {
            String[] text = sizeEntry.value.split(",");
            if (text.length >= 2) {
                int width = 0;
                int height = 0;
                try {
                    width = Integer.parseInt(text[0]);
                    height = Integer.parseInt(text[1]);
                } catch (Exception e) {
                    // A parse failure zeroes the width so the positive check skips the entry.
                    width = 0;
                }
                if (width > 0 && height > 0) {
                    validCount++;
                    // the first entries are already shown as size buttons
                    if (validCount > maxCount) {
                        // recentCount, not the preset index, decides when a new row starts, so
                        // recent buttons also pair from the first one shown.
                        if (recentRow == null || recentCount % 2 == 0) {
                            recentRow = new LinearLayout(context);
                            recentRow.setOrientation(LinearLayout.HORIZONTAL);
                            layout.addView(recentRow);
                        }
                        Button button = ViewUtils.newCompatFrameView(context);
                        button.setSingleLine(true);
                        button.setEllipsize(TextUtils.TruncateAt.END);
                        button.setMinimumWidth(minWidth);
                        button.setText(width + " x " + height);
                        button.setTag(Long.valueOf(((long) width << 32) + height));
                        button.setOnClickListener(sizeListener);
                        recentRow.addView(button);
                        recentCount++;
                    }
                }
            }
        }
        // The spacer only separates the two groups, so it is removed when no recent buttons were
        // added.
        if (recentCount <= 0) {
            space.setVisibility(View.GONE);
        }
        popup.setContentView(layout);
        if (isHostReady()) {
            popup.showAbove(moreButton);
        } else {
            popup.showAbove(moreButton);
        }
    }

    /**
     * Colour-pick mode is switched off on the photo view when the picker opens. getColor returns
     * the colour passed in. setColor applies the colour to the preview and the swatch and saves it
     * under the key onEvent reads, default opaque black 0xff000000.
     */
    private void showColorPicker(final int color) {
        getPhotoView().setColorPickMode(false, false);
        ColorPicker3 dialog = new ColorPicker3() {
            @Override
            public int getColor() {
                return color;
            }

            @Override
            public void setColor(int color) {
                getPhotoView().setResizeFitBackgroundColor(color);
                getPhotoView().postInvalidate();
                colorButton.setColor(color);
                SettingsStore.getInstance().putInt(getPageKey() + ".Fit.BackgroundColor", color);
            }

            @Override
            public void showDialog() {
                getPhotoView().setColorPickMode(false, false);
                colorDialog = null;
                super.showDialog();
            }

            // While hidden, the picker is kept in colorDialog with the photo view in colour-pick
            // mode, so event 21 can pass picked colours to setPickerColor. showDialog undoes both.
            @Override
            public void hideDialog() {
                super.hideDialog();
                getPhotoView().setColorPickMode(true, false);
                colorDialog = this;
            }
        };
        dialog.setDropperEnabled(true);
        dialog.createView(getContext());
    }

    /**
     * Popup with two 0 to 100 sliders, shown as percent, for the X and Y fit offsets. Each change
     * goes to the photo view at once and nothing is saved to settings.
     */
    private void showOffsetDialog() {
        Context context = getContext();
        OverflowPopup popup = new OverflowPopup(context);
        int padding = LocaleManager.dpToPx(context, 6);
        LocaleManager.dpToPx(context, 8);
        int width = LocaleManager.dpToPx(context, 120);
        View view = getPhotoView();
        GridLayout gridLayout = new GridLayout(context);
        gridLayout.setPadding(padding, padding, padding, padding);
        gridLayout.setMinimumWidth(view.getWidth());
        LSlider xAxisSlider = new LSlider(context);
        xAxisSlider.setRange(0, 100);
        xAxisSlider.setProgress(getPhotoView().getResizeFitOffsetX());
        xAxisSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
            @Override
            public void onStartTrackingTouch(LSlider slider) {
                // no operation
            }

            @Override
            public void onStopTrackingTouch(LSlider slider) {
                // no operation
            }

            @Override
            public void onProgressChanged(LSlider slider, int value, boolean fromUser) {
                getPhotoView().setResizeFitOffsetX(value);
            }

            @Override
            public String formatValue(int value) {
                return value + "%";
            }
        });
        // Grid row 0 holds X and row 1 holds Y. Column 0 has the range button, capped at 120dp
        // wide; column 1 has the slider, whose zero width with weight 1 takes the rest of the row.
        GridLayout.LayoutParams xSliderLayout = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(1, 1.0f));
        xSliderLayout.width = 0;
        xSliderLayout.bottomMargin = padding;
        gridLayout.addView(xAxisSlider, xSliderLayout);
        LRangeButton xAxisRangeButton = new LRangeButton(xAxisSlider, context);
        xAxisRangeButton.setText("X");
        xAxisRangeButton.setMaxWidth(width);
        GridLayout.LayoutParams xButtonLayout = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(0));
        xButtonLayout.bottomMargin = padding;
        gridLayout.addView(xAxisRangeButton, xButtonLayout);
        LSlider yAxisSlider = new LSlider(context);
        yAxisSlider.setRange(0, 100);
        yAxisSlider.setProgress(getPhotoView().getResizeFitOffsetY());
        yAxisSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
            @Override
            public void onStartTrackingTouch(LSlider slider) {
                // no operation
            }

            @Override
            public void onStopTrackingTouch(LSlider slider) {
                // no operation
            }

            @Override
            public void onProgressChanged(LSlider slider, int value, boolean fromUser) {
                getPhotoView().setResizeFitOffsetY(value);
            }

            @Override
            public String formatValue(int value) {
                return value + "%";
            }
        });
        GridLayout.LayoutParams ySliderLayout = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(1, 1.0f));
        ySliderLayout.width = 0;
        gridLayout.addView(yAxisSlider, ySliderLayout);
        LRangeButton yAxisRangeButton = new LRangeButton(yAxisSlider, context);
        yAxisRangeButton.setText("Y");
        yAxisRangeButton.setMaxWidth(width);
        GridLayout.LayoutParams yButtonLayout = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(0));
        gridLayout.addView(yAxisRangeButton, yButtonLayout);

        popup.setContentView(gridLayout);
        // Both branches anchor to buttonRow with the same 2 and 33 arguments. Only the popup call
        // differs with isHostReady.
        if (isHostReady()) {
            popup.showDropDown(buttonRow, 2, 33, 0, 0, false);
        } else {
            popup.showAt(buttonRow, 2, 33);
        }
    }

    /**
     * Width and height fields start empty. The preset and plus buttons open ManualSizeDialog
     * variants that fill the fields.
     */
    private void showCustomSizeDialog() {
        final Context context = getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.fit_dialog, null);
        final EditText widthInput = (EditText) view.findViewById(R.id.width);
        widthInput.setText("");
        final EditText heightInput = (EditText) view.findViewById(R.id.height);
        heightInput.setText("");
        TextInputLayout widthLayout = (TextInputLayout) view.findViewById(R.id.width_input);
        widthLayout.setHint(LocaleManager.getString2(context, 98));
        TextInputLayout heightLayout = (TextInputLayout) view.findViewById(R.id.height_input);
        heightLayout.setHint(LocaleManager.getString2(context, 99));
        final TextView errorText = (TextView) view.findViewById(R.id.error);
        errorText.setVisibility(View.INVISIBLE);

        ImageButton presetButton = (ImageButton) view.findViewById(R.id.size_preset);
        presetButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_preset));
        presetButton.setOnClickListener(new PresetButtonListener(this, widthInput, heightInput, context));
        ImageButton moreButton = (ImageButton) view.findViewById(R.id.size_more);
        moreButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_plus));
        moreButton.setOnClickListener(new MoreButtonListener(this, context, widthInput, heightInput));

        final MessageDialog dialog = new MessageDialog(context);
        dialog.setTitleAndMessage(LocaleManager.getString2(context, 146), null);
        dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
        dialog.setButtonLabel(0, LocaleManager.getString2(context, 49));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog d, int button) {
                // Button 0 parses both fields, with blank or non-numeric text giving 0. If
                // updateSizeHint rejects the size, the early return leaves the dialog open with
                // its hint shown. Any other button just dismisses.
                if (button == 0) {
                    int width = ViewUtils.parseIntOrDefault(widthInput, 0);
                    int height = ViewUtils.parseIntOrDefault(heightInput, 0);
                    if (!updateSizeHint(errorText, width, height)) {
                        return;
                    }
                    getPhotoView().setResizeSize(width, height);
                }
                d.dismiss3();
            }
        });
        dialog.setCustomView(view);
        dialog.show();
    }

    /**
     * Returns true and hides the hint only when both sides are 1 to 30000 and width times height,
     * computed as long, is at most maxPixels. Otherwise it shows a suggested largest size and
     * returns false.
     */
    private boolean updateSizeHint(TextView textView, int width, int height) {
        int fitWidth;
        int fitHeight;
        // Zero or negative input suggests a square of sqrt(maxPixels), e.g. 4000 x 4000 for
        // 16,000,000. A side over 30000 is capped to 30000, with the other side set to maxPixels /
        // 30000.
        if (width < 1 || height < 1) {
            fitWidth = (int) Math.sqrt(maxPixels);
            fitHeight = fitWidth;
        } else if (width > 30000) {
            fitHeight = (int) (maxPixels / 30000);
            fitWidth = 30000;
        } else if (height > 30000) {
            fitHeight = 30000;
            fitWidth = (int) (maxPixels / 30000);
        } else if ((long) width * height <= maxPixels) {
            textView.setVisibility(View.INVISIBLE);
            return true;
        } else {
            // Too many pixels keeps the width and lowers the height, e.g. 8000x4000 with maxPixels
            // 16,000,000 suggests 8000 x 2000. Both sides are then capped at 30000.
            fitWidth = width;
            fitHeight = (int) (maxPixels / width);
        }
        int finalWidth = Math.min(fitWidth, 30000);
        int finalHeight = Math.min(fitHeight, 30000);
        String sizeText = UnitConverter.formatDimensions(getContext(), 1.0f, 1.0f, finalWidth, finalHeight, 0);
        textView.setText(LocaleManager.getString2(textView.getContext(), 196) + ": " + sizeText);
        textView.setVisibility(View.VISIBLE);
        return false;
    }

    @Override
    public void onEvent(ToolEvent event) {
        super.onEvent(event);
        switch (event.type) {
            case 1: {
                setActionState(false, false);
                setPageTitles(LocaleManager.getString2(getContext(), 658), getPhotoView().getImageInfo().getName());
                getPhotoView().setResizeFitBackgroundColor(SettingsStore.getInstance().getInt(getPageKey() + ".Fit.BackgroundColor", 0xff000000));
                getPhotoView().setResizeFitNoEnlargement(SettingsStore.getInstance().getBoolean(getPageKey() + ".Fit.NoEnlargement", true));
                getPhotoView().setResizeMode(2);
            }
            // fall through
            case 4: {
                loadSettings(event.width, event.height);
                refreshSizeButtons();
                if (colorDialog != null) {
                    colorDialog.dismiss();
                    colorDialog = null;
                }
                getPhotoView().setColorPickMode(false, false);
                setRightButtonEnabled(false);
                break;
            }
            case 2: {
                if (colorDialog != null) {
                    colorDialog.dismiss();
                    colorDialog = null;
                }
                break;
            }
            // event.data carries {width, height} for the extra title. The right button is enabled
            // only when event.value is non-zero.
            case 20: {
                int[] wh = (int[]) event.data;
                setExtraTitle(formatActionLabel(wh[0], wh[1], true));
                setRightButtonEnabled(event.value != 0);
                break;
            }
            case 21: {
                if (colorDialog != null) {
                    colorDialog.setPickerColor(event.value);
                }
                break;
            }
        }
    }

    /**
     * Seeds ManualSizeDialog.showSizeDialog with the current field numbers, or 0 when blank.
     * PresetScaleListener writes the result back formatted for the chosen unit index and moves
     * each cursor to the end.
     */
    private static class PresetButtonListener implements View.OnClickListener {
        final EditText widthField;
        final EditText heightField;
        final Context context;

        PresetButtonListener(ResizeFitPanel resizeFitPanel, EditText editText2, EditText editText3, Context context) {
            this.widthField = editText2;
            this.heightField = editText3;
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            int width = ViewUtils.parseIntOrDefault(widthField, 0);
            int height = ViewUtils.parseIntOrDefault(heightField, 0);
            ManualSizeDialog.showSizeDialog(context, width, height, 0, 0, new PresetScaleListener(this));
        }
    }

    private static class PresetScaleListener implements ManualSizeDialog.SizeListener {
        final PresetButtonListener owner;

        PresetScaleListener(PresetButtonListener listener) {
            this.owner = listener;
        }

        @Override
        public void onSizeSelected(float width, float height, int unitIndex) {
            owner.widthField.setText(UnitConverter.formatValueShort(width, unitIndex));
            owner.heightField.setText(UnitConverter.formatValueShort(height, unitIndex));
            ViewUtils.moveCursorToEnd(owner.widthField);
            ViewUtils.moveCursorToEnd(owner.heightField);
        }
    }

    /**
     * Opens ManualSizeDialog.showPixelSizeDialog with the current field numbers, or 0 when blank.
     * CustomSizeListener writes the chosen integers back and moves each cursor to the end.
     */
    private static class MoreButtonListener implements View.OnClickListener {
        final Context context;
        final EditText widthField;
        final EditText heightField;

        MoreButtonListener(ResizeFitPanel resizeFitPanel, Context context, EditText editText2, EditText editText3) {
            this.context = context;
            this.widthField = editText2;
            this.heightField = editText3;
        }

        @Override
        public void onClick(View view) {
            int width = ViewUtils.parseIntOrDefault(widthField, 0);
            int height = ViewUtils.parseIntOrDefault(heightField, 0);
            ManualSizeDialog.showPixelSizeDialog(context, width, height, new CustomSizeListener(this));
        }
    }

    private static class CustomSizeListener implements ManualSizeDialog.PairListener {
        final MoreButtonListener owner;

        CustomSizeListener(MoreButtonListener listener) {
            this.owner = listener;
        }

        @Override
        public void onSizeChosen(int width, int height) {
            owner.widthField.setText("" + width);
            owner.heightField.setText("" + height);
            ViewUtils.moveCursorToEnd(owner.widthField);
            ViewUtils.moveCursorToEnd(owner.heightField);
        }
    }
}
