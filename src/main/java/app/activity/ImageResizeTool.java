/*
 * Runs the photo editor's resize page. A percentage slider, width presets, a recent-sizes popup,
 * an interpolation chooser and a manual size/ratio dialog all call the photo view's resize
 * methods. Photo-view events pass the source size to setImageSize, which sets the slider range and
 * the largest preset width, and refreshPresetButtons then fills the preset grid. onLayoutChanged
 * picks one of three layout modes and moves the manual and interpolation buttons between rows.
 * Applied sizes, dialog history, the last dialog tab and the interpolation mode are kept in
 * SettingsStore under keys that begin with "Resize".
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.List;

import app.activity.imageoptions.CellGrid;
import app.format.UnitConverter;
import app.storage.DisplayUtil;
import app.editor.ToolEvent;
import base.settings.SettingsStore;
import lib.image.bitmap.BitmapHolder;
import lib.ui.widget.LPageLayout;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.LTabBar;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

public class ImageResizeTool extends BaseEditPanel {
    /**
     * Ascending preset widths used when mLayoutMode is 1 or 2, where up to seven presets are
     * shown.
     */
    private static final int[] PRESETS_WIDE = new int[]{32, 64, 120, 160, 240, 320, 480, 640, 800, 1024, 1280, 2048, 4096};
    /**
     * Ascending preset widths used in mode 0 and before the first layout (mode -1), where up to
     * five presets are shown.
     */
    private static final int[] PRESETS_NARROW = new int[]{32, 64, 120, 240, 320, 480, 640, 800, 1024, 2048, 4096};

    /**
     * Output buffer that every getRatioSize call here fills with the pixel width and height for a
     * percentage.
     */
    private final int[] mScaledSize = new int[2];
    /**
     * Largest pixel count the photo view allows for a resize. setImageSize refreshes it, and
     * updateSizeHint uses it as the area limit.
     */
    private long mMaxRatioPixels;
    /**
     * Source size from the last type 1 or 4 event. A zero width or height makes the dialog's
     * aspect math yield 0 instead of dividing by zero.
     */
    private int mOriginalWidth;
    private int mOriginalHeight;
    /**
     * Largest width a preset may offer: the source width, or twice it when enlargement to 200% is
     * allowed.
     */
    private int mMaxNonEnlargeWidth;
    /**
     * Holds -1 until the first onLayoutChanged. After that it is 0 for landscape narrower than
     * 600dp, 1 for wider landscape and 2 for portrait. Presets are rebuilt only when this value
     * changes.
     */
    private int mLayoutMode = -1;

    // Action buttons
    private LinearLayout mPrimaryContainer;
    private ImageButton mManualSizeButton;
    private ImageButton mInterpolationButton;
    private ImageButton moreButton;
    private LinearLayout mSecondaryContainer;
    /**
     * Reused each time the secondary row is put back into the primary container in portrait.
     */
    private LinearLayout.LayoutParams mSecParams;
    /**
     * Parallel arrays. Button i resizes to presetSizes[i], and the value is read at click time, so
     * refreshPresetButtons can retarget buttons without new listeners.
     */
    private final Button[] presetButtons = new Button[7];
    private final int[] presetSizes = new int[7];
    /**
     * Filler that refreshPresetButtons adds in portrait to make the grid's item count even.
     */
    private Space mSpacer;

    // Flow layout
    private CellGrid mFlowLayout;

    // Scale bar
    private LSlider mScaleSlider;

    /**
     * All views and the photo-view event registrations are created here. The slider keeps a 0..0
     * range until the first size event reaches setImageSize.
     */
    public ImageResizeTool(PhotoEditLayout editorHost) {
        super(editorHost);

        // Build controls
        Context context = getContext();
        buildControls(context);
    }

    /**
     * Builds a popup of recently applied sizes from "Resize.Size", two buttons per row, and
     * applies the tapped size. An entry is skipped if it lacks a comma-separated pair, fails to
     * parse, or has a non-positive side; a parse failure leaves 0, which the positivity check then
     * drops.
     */
    private void showRecentSizesPopup() {
        Context context = getContext();
        final OverflowPopup popup = new OverflowPopup(context);
        LinearLayout llSize = new LinearLayout(context);
        llSize.setOrientation(LinearLayout.VERTICAL);
        int minWidth = LocaleManager.dpToPx(context, 140);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                popup.dismissPopup();
                Object tag = view.getTag();
                if (tag != null && tag instanceof Long) {
                    long l = (long) tag;
                    // Unpacks the tag. For example, 640 x 480 is packed as (640 << 32) + 480: the
                    // right shift gives back 640, and the int cast keeps the low 32 bits, 480.
                    int w = (int) (l >> 32);
                    int h = (int) (l & 0xFFFFFFFF);
                    getPhotoView().setResizeBySize(w, h);
                }
            }
        };
        LinearLayout rowLayout = null;
        int count = 0;
        List<SettingsStore.PrefEntry> list = SettingsStore.getInstance().getEntries("Resize.Size");
        for (SettingsStore.PrefEntry item : list) {
            String[] values = item.value.split(",");
            if (values.length < 2)
                continue;
            int w = 0, h = 0;
            try {
                w = Integer.parseInt(values[0]);
                h = Integer.parseInt(values[1]);
            } catch (Exception e) {
                // Ignored
            }
            if (w <= 0 || h <= 0)
                continue;
            // A new row starts at every even count of accepted entries, so skipped entries leave
            // no gaps.
            if (rowLayout == null || count % 2 == 0) {
                rowLayout = new LinearLayout(context);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                llSize.addView(rowLayout);
            }
            Button button = ViewUtils.newCompatFrameView(context);
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setMinimumWidth(minWidth);
            button.setText(w + " x " + h);
            // Width in the high 32 bits, height in the low 32 bits
            button.setTag(((long) w << 32) + (long) h);
            button.setOnClickListener(onClickListener);
            rowLayout.addView(button);
            count += 1;
        }
        popup.setContentView(llSize);
        // The popup opens below the more button when isHostReady() is true, otherwise above it.
        if (isHostReady())
            popup.showBelow(moreButton);
        else
            popup.showAbove(moreButton);
    }

    /**
     * Shows a two-choice dialog for the resize interpolation. Choice 0 maps to mode 0 and choice 1
     * to mode 1, and any stored mode other than 0 preselects the second choice.
     */
    private void showInterpolationMenu() {
        Context context = getContext();
        final MessageDialog dialog = new MessageDialog(context);
        dialog.setTitleAndMessage(LocaleManager.getString2(context, 652), null);
        dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
        ArrayList<MessageDialog.ChoiceItem> list = new ArrayList<>();
        list.add(new MessageDialog.ChoiceItem(LocaleManager.getString2(context, 653), LocaleManager.getString2(context, 654)));
        list.add(new MessageDialog.ChoiceItem(LocaleManager.getString2(context, 655), LocaleManager.getString2(context, 656)));
        dialog.setItemList(list, getPhotoView().getResizeInterpolation() == 0 ? 0 : 1);
        dialog.setChoiceListener(new MessageDialog.ChoiceListener() {
            public void onChoiceSelected(MessageDialog dialog, int id) {
                dialog.dismiss3();
                int mode = (id == 0 ? 0 : 1);
                getPhotoView().setResizeInterpolation(mode);
                getPhotoView().postInvalidate();
                // Saves the choice as text under "Resize.Interpolation", which onEvent reads back
                // on the next type 1 event.
                SettingsStore.getInstance().putString(getPageKey() + ".Interpolation", BitmapHolder.formatScaleMode(mode));
            }
        });
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int button) {
                // Button 1 (the cancel label) only closes the dialog.
                dialog.dismiss3();
            }
        });
        dialog.show();
    }

    /**
     * Shows the manual dialog, which has a size tab and a ratio tab. The width and height edits,
     * the keep-aspect box, the history buttons and the preset/more helper listeners all share the
     * three-slot state array. Apply validates the input and resizes the photo view, and stays open
     * when the size is rejected.
     */
    private void showManualResizeDialog() {
        Context context = getContext();
        int width = getPhotoView().getResizeWidth();
        int height;
        // The height follows the source aspect. For a 4000 x 3000 source at width 800, height =
        // round(3000 * 800 / 4000) = 600, and below ratio = 800 * 100 / 4000 = 20.
        if (mOriginalWidth != 0)
            height = Math.max(Math.round((float) mOriginalHeight * width / mOriginalWidth), 0);
        else
            height = 0;
        int ratio = (mOriginalWidth != 0 ? width * 100 / mOriginalWidth : 0);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.resize_dialog, null);
        int idLabelList[] = new int[]{R.id.keep_aspect_ratio};
        int idValueList[] = new int[]{164};
        LocaleManager.setViewStrings(context, view,
                idLabelList, idValueList);
        String key = getPageKey() + ".Manual.LastTab";
        SettingsStore settings = SettingsStore.getInstance();
        // The dialog reopens on the ratio tab only if the last dismissal saved "ratio".
        int defTab = "ratio".equals(settings.getString(key, "")) ? 1 : 0;
        final LTabBar tabBar = (LTabBar) view.findViewById(R.id.tabbar);
        String[] choices = new String[]{
                LocaleManager.getString2(context, 146),
                LocaleManager.getString2(context, 147)
        };
        tabBar.setTabLabels(choices, defTab);
        LPageLayout pagelayout = (LPageLayout) view.findViewById(R.id.pagelayout);
        tabBar.setupWithPageLayout(pagelayout);
        final EditText widthEdit = (EditText) view.findViewById(R.id.width);
        // The text is set before the watchers are attached, so no recalculation runs here.
        widthEdit.setText("" + width);
        ViewUtils.moveCursorToEndPosted(widthEdit);
        final EditText heightEdit = (EditText) view.findViewById(R.id.height);
        heightEdit.setText("" + height);
        ViewUtils.moveCursorToEndPosted(heightEdit);
        TextInputLayout widthInput = (TextInputLayout) view.findViewById(R.id.width_input);
        widthInput.setHint(LocaleManager.getString2(context, 98));
        TextInputLayout heightInput = (TextInputLayout) view.findViewById(R.id.height_input);
        heightInput.setHint(LocaleManager.getString2(context, 99));
        final CheckBox keepAspectRatio = (CheckBox) view.findViewById(R.id.keep_aspect_ratio);
        keepAspectRatio.setChecked(true);
        final TextView textErrorSize = (TextView) view.findViewById(R.id.error);
        textErrorSize.setVisibility(View.INVISIBLE);
        ImageButton sizePreset = (ImageButton) view.findViewById(R.id.size_preset);
        sizePreset.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_preset));
        ImageButton sizeMore = (ImageButton) view.findViewById(R.id.size_more);
        sizeMore.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_plus));
        // state[0] and state[1] hold the last width and height the watchers saw; state[2] is 1
        // while the aspect ratio is locked. PresetClickListener and MoreClickListener receive this
        // same array and clear state[2] before writing both fields.
        final int[] state = new int[3];
        state[0] = getPhotoView().getResizeWidth();
        state[1] = getPhotoView().getResizeHeight();
        state[2] = (keepAspectRatio.isChecked() ? 1 : 0);
        widthEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence source, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence source, int start, int before, int count) {
                int value = ViewUtils.parseIntOrDefault(widthEdit, 0);
                // Comparing with the stored value stops the two watchers from feeding each other.
                // When this watcher writes the height, the height watcher parses the value already
                // stored in state[1] and does nothing.
                if (value != state[0]) {
                    state[0] = value;
                    if (state[2] != 0) {
                        if (mOriginalWidth != 0)
                            value = Math.max(Math.round((float) mOriginalHeight * value / mOriginalWidth), 0);
                        else
                            value = 0;
                        state[1] = value;
                        heightEdit.setText("" + value);
                    }
                    // Revalidates after every real change, showing or hiding the error line.
                    updateSizeHint(textErrorSize, state[0], state[1]);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        heightEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence source, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence source, int start, int before, int count) {
                // Mirrors the width watcher: width = round(originalWidth * height /
                // originalHeight), or 0 if the source height is 0.
                int value = ViewUtils.parseIntOrDefault(heightEdit, 0);
                if (value != state[1]) {
                    state[1] = value;
                    if (state[2] != 0) {
                        if (mOriginalHeight != 0)
                            value = Math.max(Math.round((float) mOriginalWidth * value / mOriginalHeight), 0);
                        else
                            value = 0;
                        state[0] = value;
                        widthEdit.setText("" + value);
                    }
                    updateSizeHint(textErrorSize, state[0], state[1]);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        keepAspectRatio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only re-checking the box recomputes anything. The height is derived from the
                // last width so the pair matches the source aspect again.
                state[2] = (keepAspectRatio.isChecked() ? 1 : 0);
                if (state[2] != 0) {
                    int value = state[0];
                    if (mOriginalWidth != 0)
                        value = Math.max(Math.round((float) mOriginalHeight * value / mOriginalWidth), 0);
                    else
                        value = 0;
                    state[1] = value;
                    heightEdit.setText("" + value);
                    ViewUtils.moveCursorToEnd(heightEdit);
                }
            }
        });
        sizePreset.setOnClickListener(new PresetClickListener(widthEdit, heightEdit, context, state, keepAspectRatio));
        sizeMore.setOnClickListener(new MoreClickListener(context, widthEdit, heightEdit, state, keepAspectRatio));
        LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout historySize = (LinearLayout) view.findViewById(R.id.history_size);
        final List<SettingsStore.PrefEntry> listSize = SettingsStore.getInstance().getEntries("Resize.ManualSize");
        // Adds one history button per "Resize.ManualSize" entry that splits into at least two
        // parts.
        for (SettingsStore.PrefEntry item : listSize) {
            String[] values = item.value.split(",");
            if (values.length < 2)
                continue;
            final String[] finalValues = values;
            Button button = ViewUtils.newCompatFrameView(context);
            button.setText(values[0] + " x " + values[1]);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The lock is cleared by hand because setChecked does not call the box's click
                    // listener. Without this, the width watcher would overwrite the history
                    // height. If either number fails to parse, both fields become 0.
                    state[2] = 0;
                    keepAspectRatio.setChecked(false);
                    int w = 0, h = 0;
                    try {
                        w = Integer.parseInt(finalValues[0]);
                        h = Integer.parseInt(finalValues[1]);
                    } catch (Exception e) {
                        w = 0;
                    }
                    widthEdit.setText("" + w);
                    if (state[2] == 0) {
                        heightEdit.setText("" + h);
                    }
                }
            });
            historySize.addView(button, buttonParam);
        }
        final TextView ratioText = (TextView) view.findViewById(R.id.ratio_text);
        final LSlider ratioSlider = (LSlider) view.findViewById(R.id.ratio_slider);
        // Copies the main slider's range, which setImageSize sets to 10..100 or 10..200.
        ratioSlider.setRange(mScaleSlider.getMin(), mScaleSlider.getMax());
        ratioSlider.setProgress(ratio);
        ratioSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
            public void onStartTrackingTouch(LSlider slider) {
            }

            public void onStopTrackingTouch(LSlider slider) {
            }

            public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
                getPhotoView().getRatioSize(progress, mScaledSize);
                ratioText.setText(progress + "% - " + mScaledSize[0] + " x " + mScaledSize[1]);
            }

            public String formatValue(int progress) {
                return progress + "%";
            }
        });
        {
            // setProgress ran before the listener was attached, so the label is filled once here.
            int progress = ratioSlider.getProgress();
            getPhotoView().getRatioSize(progress, mScaledSize);
            ratioText.setText(progress + "% - " + mScaledSize[0] + " x " + mScaledSize[1]);
        }
        LRangeButton rangeButton = (LRangeButton) view.findViewById(R.id.ratio_button);
        rangeButton.setIncDecAlwaysVisible(true);
        rangeButton.setSlider(ratioSlider);
        LinearLayout historyRatio = (LinearLayout) view.findViewById(R.id.history_ratio);
        final List<SettingsStore.PrefEntry> listRatio = SettingsStore.getInstance().getEntries("Resize.ManualRatio");
        // Saved ratios that fail to parse or fall outside 1..200 are dropped.
        for (SettingsStore.PrefEntry item : listRatio) {
            int n = 0;
            try {
                n = Integer.parseInt(item.value);
            } catch (Exception e) {
                // Ignore
            }
            if (n <= 0 || n > 200)
                continue;
            final int finalN = n;
            Button button = ViewUtils.newCompatFrameView(context);
            button.setText(n + "%");
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ratioSlider.setProgress(finalN);
                }
            });
            historyRatio.addView(button, buttonParam);
        }
        LTabBar.OnTabSelectedListener tabSelectedListener = new LTabBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int item, String name) {
                // Switching tabs hides the soft keyboard left open by the size fields.
                ViewUtils.hideKeyboardFromView(view);
            }

            @Override
            public void onTabReselected(int item, String name) {
            }
        };
        tabBar.addOnTabSelectedListener(tabSelectedListener);
        MessageDialog dialog = new MessageDialog(context);
        dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
        dialog.setButtonLabel(0, LocaleManager.getString2(context, 49));
        dialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int button) {
                // Button 0 applies and button 1 only closes. The ratio tab applies the slider
                // percentage. The size tab returns early without dismissing when updateSizeHint
                // rejects the pair, so the dialog stays open showing the suggested limit. Each
                // applied value is saved to its history list with a limit argument of 5.
                if (button == 0) {
                    if (tabBar.getSelectedItem() == 1) {
                        int ratio = ratioSlider.getProgress();
                        getPhotoView().setResizeByRatio(ratio);
                        SettingsStore.getInstance().addEntry("Resize.ManualRatio", listRatio, "" + ratio, 5);
                    } else {
                        int w = ViewUtils.parseIntOrDefault(widthEdit, 0);
                        int h = ViewUtils.parseIntOrDefault(heightEdit, 0);
                        if (!updateSizeHint(textErrorSize, w, h))
                            return;
                        getPhotoView().setResizeBySize(w, h);
                        SettingsStore.getInstance().addEntry("Resize.ManualSize", listSize, w + "," + h, 5);
                    }
                }
                dialog.dismiss3();
            }
        });
        dialog.setDismissCallback(new MessageDialog.DismissCallback() {
            @Override
            public void onDialogDismissed(MessageDialog dialog) {
                // Runs on every dismissal, including cancel, so the next dialog opens on the same
                // tab.
                SettingsStore.getInstance().putString(getPageKey() + ".Manual.LastTab", (tabBar.getSelectedItem() == 1 ? "ratio" : ""));
            }
        });
        dialog.setCustomView(view);
        dialog.setPaddingMode(0);
        dialog.show();
    }

    /**
     * Fills the grid with the largest widths not above mMaxNonEnlargeWidth, in ascending order.
     * Modes 1 and 2 take up to seven from the wide table; other modes take up to five from the
     * narrow table. The more button is always last.
     */
    private void refreshPresetButtons() {
        ArrayList<View> children = new ArrayList<>();
        int[] sizes;
        int bound;
        if (mLayoutMode >= 1) {
            sizes = PRESETS_WIDE;
            bound = 7;
        } else {
            sizes = PRESETS_NARROW;
            bound = 5;
        }
        // Scans down for the last width that fits. After the increment, offset is the count of
        // fitting widths, which is 0 when even 32 is too large.
        int offset = sizes.length - 1;
        for (; offset >= 0; offset--) {
            if (sizes[offset] <= mMaxNonEnlargeWidth)
                break;
        }
        offset += 1;
        int n1 = Math.min(offset, bound);
        // Starts the run so that the n1 largest fitting widths are shown. In mode 2 with a limit
        // of 1000, nine widths fit (32..800), so n1 = 7 and the run starts at index 2, giving 120,
        // 160, 240, 320, 480, 640, 800.
        offset = Math.max(offset - bound, 0);
        for (int i = 0; i < 7; i++, offset++) {
            // In modes -1, 0 and 1, unused slots up to the bound stay in the list as invisible
            // buttons, which still take up space. Portrait lists only the visible ones.
            if (i < n1) {
                presetSizes[i] = sizes[offset];
                presetButtons[i].setText("" + presetSizes[i]);
                presetButtons[i].setVisibility(View.VISIBLE);
                children.add(presetButtons[i]);
            } else if (mLayoutMode <= 1 && i < bound) {
                // Show invisible button
                presetButtons[i].setVisibility(View.INVISIBLE);
                children.add(presetButtons[i]);
            }
        }
        // In portrait, a spacer is added when the button count is even, so the total with the more
        // button is always even. For example, 4 presets + spacer + more = 6, and 5 presets + more
        // = 6.
        if (mLayoutMode == 2 && children.size() % 2 == 0) {
            children.add(mSpacer);
        }
        children.add(moreButton);
        mFlowLayout.setViewList(children);
    }

    /**
     * Maps orientation and screen width to a layout mode, rebuilds the presets when the mode
     * changes, and re-parents the manual and interpolation buttons to suit the orientation.
     */
    @Override
    public void onLayoutChanged(boolean isLandscape) {
        super.onLayoutChanged(isLandscape);

        int layoutMode;
        if (isLandscape) {
            Context context = getContext();
            int w = DisplayUtil.getScreenWidthDp(context);
            layoutMode = (w < 600 ? 0 : 1);
        } else {
            layoutMode = 2;
        }
        // The first call always rebuilds, because mLayoutMode starts at -1.
        if (mLayoutMode != layoutMode) {
            mLayoutMode = layoutMode;
            refreshPresetButtons();
        }

        // Views are detached first because Android refuses to add a view that still has a parent.
        // In landscape, the manual button goes before the slider and the interpolation button
        // after it, in one row. In portrait, they sit on either side of the secondary row's
        // weighted Space, and that row goes above the slider in a vertical container.
        ViewUtils.detachFromParent(mSecondaryContainer);
        ViewUtils.detachFromParent(mManualSizeButton);
        ViewUtils.detachFromParent(mInterpolationButton);
        if(isLandscape) {
            mPrimaryContainer.addView(mManualSizeButton, 0);
            mPrimaryContainer.addView(mInterpolationButton, mPrimaryContainer.getChildCount());
            mPrimaryContainer.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            mSecondaryContainer.addView(mManualSizeButton, 0);
            mSecondaryContainer.addView(mInterpolationButton, mSecondaryContainer.getChildCount());
            mPrimaryContainer.addView(mSecondaryContainer, 0, mSecParams);
            mPrimaryContainer.setOrientation(LinearLayout.VERTICAL);
        }
        Context context = getContext();
        int paddingTB = LocaleManager.getDimensionSize(
                context, R.dimen.tab_bottom_row_spacing_landscape);
        // The slider gets vertical padding only in portrait.
        mScaleSlider.setPadding(0,
                (isLandscape ? 0 : paddingTB),
                0,
                (isLandscape ? 0 : paddingTB));
        mFlowLayout.arrangeCells(isLandscape);
    }

    @Override
    public boolean canEdit() {
        return !isActionReady();
    }

    private void buildControls(Context context) {
        // Right action button
        setActionParams(R.drawable.ic_menu_apply,
                LocaleManager.getString2(context, 49),
                new Runnable() {
                    @Override
                    public void run() {
                        // The size is read before loadPhoto(null), then saved as "w,h" with a
                        // limit argument of 10.
                        int w = getPhotoView().getResizeWidth();
                        int h = getPhotoView().getResizeHeight();
                        loadPhoto(null);
                        // Appends to "Resize.Size", the list showRecentSizesPopup builds its popup from.
                        List<SettingsStore.PrefEntry> list = SettingsStore.getInstance().getEntries("Resize.Size");
                        SettingsStore.getInstance().addEntry("Resize.Size", list, w + "," + h, 10);
                    }
                });

        LinearLayout.LayoutParams buttonLayoutParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int bottomMargin = (LocaleManager.getDimensionSize(context, R.dimen.tab_bottom_row_padding_bottom));

        ColorStateList tint = LocaleManager.getIconTintColor(context);

        // Primary container
        mPrimaryContainer = new LinearLayout(context);
        mPrimaryContainer.setOrientation(LinearLayout.HORIZONTAL);
        mPrimaryContainer.setGravity(Gravity.CENTER_VERTICAL);
        mPrimaryContainer.setPadding(0, 0, 0, bottomMargin);
        getBottomLayout().addView(mPrimaryContainer, buttonLayoutParam);

        // Secondary container
        mSecondaryContainer = new LinearLayout(context);
        mSecondaryContainer.setOrientation(LinearLayout.HORIZONTAL);
        mSecondaryContainer.addView(new Space(context), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        mSecParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Edit button
        mManualSizeButton = ViewUtils.newPlainCompatViewH(context);
        mManualSizeButton.setMinimumWidth(LocaleManager.dpToPx(context, 48));
        mManualSizeButton.setImageDrawable(LocaleManager.getTintedDrawable(
                context, R.drawable.ic_edit, tint));
        mManualSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showManualResizeDialog();
            }
        });

        // Option button
        mInterpolationButton = ViewUtils.newPlainCompatViewH(context);
        mInterpolationButton.setMinimumWidth(LocaleManager.dpToPx(context, 48));
        mInterpolationButton.setImageDrawable(LocaleManager.getTintedDrawable(
                context, R.drawable.ic_option, tint));
        mInterpolationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInterpolationMenu();
            }
        });

        // Slider
        mScaleSlider = new LSlider(context);
        // The range stays 0..0 until setImageSize sets it to 10..100 or 10..200.
        mScaleSlider.setRange(0, 0);
        mScaleSlider.setProgress(0);
        mScaleSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
            public void onStartTrackingTouch(LSlider slider) {
                // Touch start and stop wrap each drag in beginInteraction and endInteraction on
                // the photo view.
                getPhotoView().beginInteraction(null);
            }

            public void onStopTrackingTouch(LSlider slider) {
                getPhotoView().endInteraction();
            }

            public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
                // Only user changes resize the image, so setImageSize's setProgress(100) does not
                // call setResizeByRatio.
                if (fromUser)
                    getPhotoView().setResizeByRatio(progress);
            }

            public String formatValue(int progress) {
                // The value label shows the percentage and the resulting pixel size together.
                getPhotoView().getRatioSize(progress, mScaledSize);
                return progress + "% - " + mScaledSize[0] + " x " + mScaledSize[1];
            }
        });
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        mPrimaryContainer.addView(mScaleSlider, layoutParams);

        // Preset buttons
        for (int i = 0; i < 7; i++) {
            final Button button = ViewUtils.newCompatFrameView(context);
            button.setText("");
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
            final int index = i;
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    getPhotoView().setResizeByWidth(presetSizes[index]);
                }
            });
            presetButtons[i] = button;
        }

        // Space
        mSpacer = new Space(context);

        // More button
        moreButton = ViewUtils.newPlainCompatViewH(context);
        moreButton.setImageDrawable(LocaleManager.getTintedDrawable(
                context, R.drawable.ic_more, tint));
        moreButton.setPadding(0, moreButton.getPaddingTop(), 0, moreButton.getPaddingBottom());
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRecentSizesPopup();
            }
        });

        // Flow layout
        mFlowLayout = new CellGrid(context, new View[0], 1, 2);

        // The grid starts empty; refreshPresetButtons supplies its views.
        getBottomLayout().addView(mFlowLayout, buttonLayoutParam);
        // Registers for event types 1, 2, 4 and 20. onEvent handles 1, 4 and 20 here and passes
        // every type to super.onEvent first.
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 1, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 2, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 4, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 20, this);
    }

    /**
     * Enlargement to 200% is offered only when the pixel limit exceeds five times the source area.
     * A 2000 x 1500 source (3,000,000 pixels) needs a limit above 15,000,000, and presets may then
     * reach width 4000. The area is floored at 1, so an empty image causes no division by zero.
     */
    private void setImageSize(int width, int height) {
        mOriginalWidth = width;
        mOriginalHeight = height;
        mMaxRatioPixels = getPhotoView().getMaxResizePixels();
        long pixel = Math.max((long) width * height, 1);
        int maxRatio;
        if (pixel > 0 && (float) mMaxRatioPixels / pixel > 5.0f) {
            mMaxNonEnlargeWidth = width * 2;
            maxRatio = 200;
        } else {
            mMaxNonEnlargeWidth = width;
            maxRatio = 100;
        }
        // The manual dialog needs both sides positive because its aspect math divides by them. The
        // more button needs at least one saved size.
        width = width > 0 && height > 0 ? 1 : 0;
        mManualSizeButton.setEnabled(width != 0);
        width = (SettingsStore.getInstance().getListSize("Resize.Size") > 0L ? 1 : 0);
        moreButton.setEnabled(width != 0);
        // Each new image resets the slider to 100%.
        mScaleSlider.setRange(10, maxRatio);
        mScaleSlider.setProgress(100);
    }

    /**
     * Returns true and hides the error only when both sides are 1..30000 and the area is within
     * mMaxRatioPixels. Otherwise it shows a suggested size and returns false. A side below 1 gives
     * a square of the limit's square root. A side over 30000 gives 30000 with the other side
     * filled from the limit, and width is checked first. Otherwise the entered width is kept with
     * the height the limit allows. With a limit of 100,000,000, 20000 x 10000 suggests 20000 x
     * 5000.
     */
    private boolean updateSizeHint(TextView textView, int w, int h) {
        int w2, h2;
        if (w < 1 || h < 1) {
            w2 = (int) Math.sqrt(mMaxRatioPixels);
            h2 = w2;
        } else if (w > 30000) {
            w2 = 30000;
            h2 = (int) (mMaxRatioPixels / w2);
        } else if (h > 30000) {
            h2 = 30000;
            w2 = (int) (mMaxRatioPixels / h2);
        } else {
            if ((long) w * h <= mMaxRatioPixels) {
                textView.setVisibility(View.INVISIBLE);
                return true;
            }
            w2 = w;
            h2 = (int) (mMaxRatioPixels / (long) w);
        }
        Context context = textView.getContext();
        // Caps both suggested sides at 30000, which applies for example when the square root
        // exceeds it.
        w2 = Math.min(w2, 30000);
        h2 = Math.min(h2, 30000);
        textView.setText(LocaleManager.getString2(context, 196) + ": " +
                UnitConverter.formatDimensions(getContext(), 1.0f, 1.0f, w2, h2,
                        0));
        textView.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Type 1 sets up the page (title, resize mode 1, saved interpolation defaulting to the
     * formatted mode 1) and falls through to type 4's work. That work reloads the size and presets
     * and disables apply. Type 20 shows data[0] and data[1] as the extra title and enables apply
     * only when event.value is nonzero.
     */
    @Override
    public void onEvent(ToolEvent event) {
        super.onEvent(event);
        switch (event.type) {
            case 1: {
                setActionState(false, false);
                String title = LocaleManager.getString2(getContext(), 651);
                setPageTitles(title, getPhotoView().getImageInfo().getName());
                getPhotoView().setResizeMode(1);
                String key = getPageKey() + ".Interpolation";
                SettingsStore settings = SettingsStore.getInstance();
                String mode = settings.getString(key, BitmapHolder.formatScaleMode(1));
                getPhotoView().setResizeInterpolation(BitmapHolder.parseScaleMode(mode));
            }
                // Falls through
            case 4: {
                setImageSize(event.width, event.height);
                refreshPresetButtons();
                setRightButtonEnabled(false);
            }
            break;
            case 20: {
                int[] data = (int[]) event.data;
                setExtraTitle(formatActionLabel(data[0], data[1], true));
                setRightButtonEnabled(event.value != 0);
            }
            break;
        }
    }

    /**
     * Prefix for the settings keys built from it, such as "Resize.Interpolation" and
     * "Resize.Manual.LastTab", and the key used in the event registrations.
     */
    @Override
    public String getPageKey() {
        return "Resize";
    }

    @Override
    public int getLayoutId() {
        return 1024;
    }
}
