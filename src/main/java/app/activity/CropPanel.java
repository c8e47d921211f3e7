/*
 * Manages a crop editing panel. It builds a bottom toolbar of six aspect-ratio buttons plus more,
 * edit, fit and lock buttons, pushes the chosen ratios, sizes and locks into the photo view, and
 * mirrors the photo view's crop rectangle and lock state back onto those buttons. The constructor
 * calls buildToolbar, which registers the panel for four event types; onEvent then refreshes the
 * image size, cropRect and the ratio list whenever a load or reset event arrives. The ratios array
 * holds the user's ordering: its first six entries label the toolbar and the rest fill the
 * overflow menu. The manual crop dialog keeps its text fields in a CropInputState, checks them on
 * confirm, applies them with the matching lock and saves them as recent presets in SettingsStore.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.guru.rummy.R;

import java.util.ArrayList;
import java.util.List;

import app.activity.imageoptions.CellGrid;
import app.editor.ToolEvent;
import base.settings.SettingsStore;
import lib.ui.widget.LPageLayout;
import lib.ui.widget.LTabBar;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;
import app.filesaver.Template;

public class CropPanel extends BaseEditPanel {
    /**
     * One button per toolbar slot. Slot i always acts on ratios[i], so reordering ratios changes
     * what each button does without rebuilding it.
     */
    private Button[] presetButtons;
    private ImageButton moreButton;
    private CellGrid presetGrid;
    /**
     * Ratios in display order. Indexes 0 to 5 feed the toolbar and index 6 onward feed the popup
     * grid. The sort dialog rewrites this array in place.
     */
    private AspectRatio[] ratios;
    /**
     * Presets followed by custom ratios, in load order, with no user ordering. It is the source
     * list handed to the reorder dialog.
     */
    private AspectRatio[] allRatios;

    /**
     * Set only by events 1 and 4. Together with imageHeight it is the upper bound for manual sizes
     * in the crop dialog.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Last known crop rectangle, copied from the photo view or from event 19 data. Its width and
     * height seed the size tab and decide whether editButton is enabled.
     */
    private Rect cropRect;

    private ImageButton editButton;
    private ImageButton fitButton;
    private ImageButton lockButton;

    /**
     * Starts with presets only. Custom ratios and the saved order arrive later, when reloadRatios
     * runs on event 1 or 4.
     */
    public CropPanel(PhotoEditLayout photoView) {
        super(photoView);
        // The six here must match the loops in refreshPresetLabels and buildToolbar, and the
        // menu's start index of 6.
        presetButtons = new Button[6];
        cropRect = new Rect();
        List<AspectRatio> ratios = AspectRatio.getPresets();
        allRatios = ratios.toArray(new AspectRatio[ratios.size()]);
        int n = allRatios.length;
        this.ratios = new AspectRatio[n];
        // Copies into a separate array so that in-place writes to ratios by the reorder callback
        // leave allRatios untouched.
        System.arraycopy(allRatios, 0, this.ratios, 0, n);
        // Runs after presetButtons is allocated, because buildToolbar stores each new button into
        // it.
        buildToolbar(getContext());
    }

    @Override
    public String getPageKey() {
        return "Crop";
    }

    @Override
    public int getLayoutId() {
        return 512;
    }

    @Override
    public boolean canEdit() {
        return !isActionReady();
    }

    /**
     * The lock shows as on when either the ratio lock or the size lock is set. It is called after
     * every lock change made by this panel and on zoom changes.
     */
    private void updateLockButton() {
        boolean locked = getPhotoView().getCropRatioLock() || getPhotoView().getCropSizeLock();
        lockButton.setSelected(locked);
        lockButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(getContext(),
                locked ? R.drawable.ic_lock : R.drawable.ic_unlock));
    }

    /**
     * Relabels slot i from ratios[i], passing its selected flag so that a flipped ratio shows its
     * flipped name. It needs at least six entries in ratios.
     */
    private void refreshPresetLabels() {
        Context context = getContext();
        for (int i = 0; i < 6; i++) {
            presetButtons[i].setText(ratios[i].getDisplayName(context, ratios[i].isSelected()));
        }
    }

    /** Reloads preset + custom ratios and reapplies the saved order. */
    private void reloadRatios() {
        // Rebuilds the list from scratch each time, so custom ratios added or removed through the
        // preset dialog show up.
        ArrayList<AspectRatio> list = new ArrayList<>();
        list.addAll(AspectRatio.getPresets());
        list.addAll(AspectRatio.loadCustomRatios());
        int n = list.size();
        allRatios = list.toArray(new AspectRatio[n]);

        AspectRatio[] ordered = new AspectRatio[n];
        // Same key that the sort dialog's callback writes, so a saved order survives reloads.
        String key = getPageKey() + ".CropRatioOrder";
        String order = SettingsStore.getInstance().getString(key, "");
        // applyOrder fills ordered from allRatios using the saved order string; an empty default
        // is passed when nothing has been saved.
        AspectRatio.applyOrder(order, allRatios, ordered);
        // Replaces the array rather than copying into it. The toolbar click handlers read
        // ratios[index] at click time, so they follow the new order.
        ratios = ordered;
        refreshPresetLabels();
    }

    /**
     * Clears the flip flag on the entries currently in ratios before reloadRatios swaps in the new
     * array, so every toolbar label starts in its unflipped form.
     */
    private void resetRatios() {
        for (AspectRatio r : ratios) {
            r.deselect();
        }
        // Manual editing needs a non-empty crop: a 0 x 300 rectangle disables the button, while 1
        // x 1 enables it.
        editButton.setEnabled(cropRect.width() > 0 && cropRect.height() > 0);
        updateLockButton();
        reloadRatios();
    }

    /**
     * Builds a two-tab dialog in code, with ratio on tab 0 and size on tab 1. One CropInputState
     * is shared by both tabs. Button 0 checks and applies the active tab's values; dismissing the
     * dialog records the last tab.
     */
    private void showManualCropDialog() {
        final Context context = getContext();
        final int padding = LocaleManager.dpToPx(context, 8);

        LinearLayout rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setGravity(Gravity.CENTER_HORIZONTAL);
        rootView.setPadding(0, 0, 0, padding);

        // Determine the opening tab
        String key = getPageKey() + ".Manual.LastTab";
        String lastTabState = SettingsStore.getInstance().getString(key, "");
        // Only the stored value "size" opens tab 1. A lock then overrides that choice, so the
        // dialog opens on the locked quantity, and the ratio lock wins when both locks are set.
        int initialTab = "size".equals(lastTabState) ? 1 : 0;
        if (getPhotoView().getCropRatioLock()) {
            initialTab = 0;
        } else if (getPhotoView().getCropSizeLock()) {
            initialTab = 1;
        }

        LTabBar tabs = new LTabBar(context);
        tabs.setTabLabels(new String[] {
                LocaleManager.getString2(context, 147),
                LocaleManager.getString2(context, 146)
        }, initialTab);
        rootView.addView(tabs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LPageLayout pagesLayout = new LPageLayout(context);
        rootView.addView(pagesLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        // Shared layout parameters
        final LinearLayout.LayoutParams paramsWW = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final LinearLayout.LayoutParams paramsWFG1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // 90dp wide with weight 1, so the two input fields share the leftover row width equally;
        // -2 is WRAP_CONTENT.
        final LinearLayout.LayoutParams paramsFWG1 = new LinearLayout.LayoutParams(LocaleManager.dpToPx(context, 90), -2, 1f);
        int colonWidth = LocaleManager.dpToPx(context, 24);
        int buttonWidth = LocaleManager.dpToPx(context, 42);

        // One filter array shared by all four fields, capping each at six characters.
        InputFilter[] filter = new InputFilter[] { new InputFilter.LengthFilter(6) };

        LinearLayout ratioPageRoot = new LinearLayout(context);
        ratioPageRoot.setOrientation(LinearLayout.VERTICAL);
        ratioPageRoot.setGravity(Gravity.CENTER_HORIZONTAL);
        pagesLayout.addView(ratioPageRoot);

        // Ratio - rows
        LinearLayout ratioRow = new LinearLayout(context);
        ratioRow.setOrientation(LinearLayout.HORIZONTAL);
        ratioRow.setGravity(Gravity.CENTER_VERTICAL);
        ratioRow.setPadding(padding, padding, padding, 0);
        ratioPageRoot.addView(ratioRow, paramsWW);

        EditText ratio1 = ViewUtils.newTextInputEditText(context);
        // Ratio fields accept decimals such as 1.85. The size fields below are set to whole
        // numbers only.
        ratio1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ratio1.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        ratio1.setFilters(filter);
        TextInputLayout ratio1Layout = ViewUtils.newTextInputLayout(context);
        ratio1Layout.addView(ratio1);
        ratio1Layout.setHint(LocaleManager.getString2(context, 98));
        ratioRow.addView(ratio1Layout, paramsFWG1);

        TextView colon = ViewUtils.newGravityTextView(context, Gravity.CENTER);
        colon.setText(":");
        colon.setMinimumWidth(colonWidth);
        ratioRow.addView(colon, paramsWFG1);

        EditText ratio2 = ViewUtils.newTextInputEditText(context);
        ratio2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ratio2.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        ratio2.setFilters(filter);
        TextInputLayout ratio2Layout = ViewUtils.newTextInputLayout(context);
        ratio2Layout.addView(ratio2);
        ratio2Layout.setHint(LocaleManager.getString2(context, 99));
        ratioRow.addView(ratio2Layout, paramsFWG1);

        // Ratio button - swap
        ImageButton buttonSwapRatio = ViewUtils.newPlainCompatViewH(context);
        buttonSwapRatio.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_swap));
        buttonSwapRatio.setMinimumWidth(buttonWidth);
        ratioRow.addView(buttonSwapRatio, paramsWW);

        // Ratio - preset
        LinearLayout ratioPresetLayout = new LinearLayout(context);
        ratioPresetLayout.setPadding(padding, padding, padding, 0);
        ratioPageRoot.addView(ratioPresetLayout, paramsWW);

        // Ratio - error message
        TextView ratioErrorView = ViewUtils.newStartAlignedTextView(context);
        ratioErrorView.setPadding(padding, padding, padding, 0);
        ratioErrorView.setTextColor(LocaleManager.getDialogStyleFromAttr(context, R.attr.colorError));
        // INVISIBLE rather than GONE keeps the error line's space reserved, so the dialog does not
        // change height when an error appears.
        ratioErrorView.setVisibility(View.INVISIBLE);
        ratioPageRoot.addView(ratioErrorView, paramsWW);

        LinearLayout sizePageRoot = new LinearLayout(context);
        sizePageRoot.setOrientation(LinearLayout.VERTICAL);
        sizePageRoot.setGravity(Gravity.CENTER_HORIZONTAL);
        pagesLayout.addView(sizePageRoot);

        // Size - rows
        LinearLayout sizeRow = new LinearLayout(context);
        sizeRow.setOrientation(LinearLayout.HORIZONTAL);
        sizeRow.setGravity(Gravity.CENTER_VERTICAL);
        sizeRow.setPadding(padding, padding, padding, 0);
        sizePageRoot.addView(sizeRow, paramsWW);

        EditText size1 = ViewUtils.newTextInputEditText(context);
        size1.setInputType(InputType.TYPE_CLASS_NUMBER);
        size1.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        size1.setFilters(filter);
        TextInputLayout size1Layout = ViewUtils.newTextInputLayout(context);
        size1Layout.addView(size1);
        size1Layout.setHint(LocaleManager.getString2(context, 98));
        sizeRow.addView(size1Layout, paramsFWG1);

        TextView dimension = ViewUtils.newGravityTextView(context, Gravity.CENTER);
        dimension.setText("x");
        dimension.setMinimumWidth(colonWidth);
        sizeRow.addView(dimension, paramsWFG1);

        EditText size2 = ViewUtils.newTextInputEditText(context);
        size2.setInputType(InputType.TYPE_CLASS_NUMBER);
        size2.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        size2.setFilters(filter);
        TextInputLayout size2Layout = ViewUtils.newTextInputLayout(context);
        size2Layout.addView(size2);
        size2Layout.setHint(LocaleManager.getString2(context, 99));
        sizeRow.addView(size2Layout, paramsFWG1);

        // Size - buttons - swap
        ImageButton buttonSwapSize = ViewUtils.newPlainCompatViewH(context);
        buttonSwapSize.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_swap));
        buttonSwapSize.setMinimumWidth(buttonWidth);
        sizeRow.addView(buttonSwapSize, paramsWW);

        // Size - buttons - custom
        ImageButton buttonCustom = ViewUtils.newPlainCompatViewH(context);
        buttonCustom.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_plus));
        buttonCustom.setMinimumWidth(buttonWidth);
        // The plus button writes its result straight into size1 and size2 rather than into state.
        // The state picks the new text up on its next readInputs.
        buttonCustom.setOnClickListener(new ManualSizeClickListener(this, context, size1, size2));
        sizeRow.addView(buttonCustom, paramsWW);

        // Size - preset
        LinearLayout sizePresetLayout = new LinearLayout(context);
        sizePresetLayout.setPadding(padding, padding, padding, 0);
        sizePageRoot.addView(sizePresetLayout, paramsWW);

        // Size - error message
        TextView sizeErrorView = ViewUtils.newStartAlignedTextView(context);
        sizeErrorView.setPadding(padding, padding, padding, 0);
        sizeErrorView.setTextColor(LocaleManager.getDialogStyleFromAttr(context, R.attr.colorError));
        sizeErrorView.setVisibility(View.INVISIBLE);
        sizePageRoot.addView(sizeErrorView, paramsWW);

        tabs.setupWithPageLayout(pagesLayout);

        final float[] ratios = new float[2];
        // Fills ratios with the photo view's current crop ratio, which seeds the ratio fields. The
        // size fields are seeded from cropRect.
        getPhotoView().getCropRatio(ratios);
        final CropInputState state = new CropInputState(cropRect.width(), cropRect.height(),
                ratios[0], ratios[1], ratio1, ratio2, size1, size2);
        // initialTab is 0 or 1, which equals MODE_RATIO or MODE_SIZE. Because mode starts at -1,
        // this call always runs and fills the opening tab's fields without first reading the
        // still-empty ones.
        state.setMode(initialTab);

        tabs.addOnTabSelectedListener(new LTabBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position, String title) {
                // The state reads the old tab's fields before switching, then rewrites the new
                // tab's fields from its stored pair.
                state.setMode(position == 0 ? CropInputState.MODE_RATIO : CropInputState.MODE_SIZE);
                ViewUtils.hideKeyboardFromView(rootView);
            }

            @Override
            public void onTabReselected(int position, String title) {
            }
        });

        buttonSwapRatio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                state.swapRatio();
            }
        });

        buttonSwapSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                state.swapSize();
            }
        });

        // Preset
        LinearLayout.LayoutParams paramsWFW1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        // Preset - ratio
        String ratioKey = "Crop.ManualRatio";
        // Each saved entry is a "w,h" string. For example, "16.0,9.0" becomes a button reading
        // "16.0 : 9.0"; entries without a comma are skipped.
        List<SettingsStore.PrefEntry> ratioPresets = SettingsStore.getInstance().getEntries(ratioKey);
        for (SettingsStore.PrefEntry loadedEntry : ratioPresets) {
            final String loadedStr = loadedEntry.value;
            final String[] parts = loadedStr.split(",");
            if (parts.length < 2) {
                continue;
            }
            Button buttonPreset = ViewUtils.newCompatFrameView(context);
            buttonPreset.setText(parts[0] + " : " + parts[1]);
            buttonPreset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Parsing follows the state's current mode, and the value overwrites both the
                    // stored pair and that mode's fields.
                    state.setManualValues(parts[0], parts[1]);
                }
            });
            ratioPresetLayout.addView(buttonPreset, paramsWFW1);
        }

        // Preset - size
        String sizeKey = "Crop.ManualSize";
        List<SettingsStore.PrefEntry> sizePresets = SettingsStore.getInstance().getEntries(sizeKey);
        for (SettingsStore.PrefEntry loadedEntry : sizePresets) {
            final String loadedStr = loadedEntry.value;
            final String[] parts = loadedStr.split(",");
            if (parts.length < 2) {
                continue;
            }
            Button buttonPreset = ViewUtils.newCompatFrameView(context);
            buttonPreset.setText(parts[0] + " x " + parts[1]);
            buttonPreset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    state.setManualValues(parts[0], parts[1]);
                }
            });
            sizePresetLayout.addView(buttonPreset, paramsWFW1);
        }

        // Dialog
        Template maxRatioTemplate = new Template(LocaleManager.getString2(context, 646));
        MessageDialog dialogCropSize = new MessageDialog(context);
        dialogCropSize.setButtonLabel(1, LocaleManager.getString2(context, 47));
        dialogCropSize.setButtonLabel(0, LocaleManager.getString2(context, 49));
        dialogCropSize.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int which) {
                // Only button 0 checks and applies. Any other button falls through to dismiss
                // without touching the photo view.
                if (which == 0) {
                    if (state.getMode() == CropInputState.MODE_RATIO) {
                        float[] ratios = state.getRatioValues();
                        float fw = ratios[0];
                        float fh = ratios[1];
                        // Both parts must lie between 0.1 and 100. 16:9 passes; 0:5 fails, and so
                        // does unparsable text, which CropInputState turns into 0. The return
                        // leaves the dialog open with the error shown.
                        if (fw < 0.1f || fw > 100f || fh < 0.1f || fh > 100f) {
                            maxRatioTemplate.setValue("minWidth", "0.1");
                            maxRatioTemplate.setValue("minHeight", "0.1");
                            maxRatioTemplate.setValue("maxWidth", "100");
                            maxRatioTemplate.setValue("maxHeight", "100");
                            ratioErrorView.setText(maxRatioTemplate.render());
                            ratioErrorView.setVisibility(View.VISIBLE);
                            return;
                        }

                        // Apply ratio
                        getPhotoView().setCropRatio(fw, fh);
                        // A ratio change passes (true, false) here and a size change passes
                        // (false, true), so each confirm sets the flag matching its own tab.
                        getPhotoView().setCropLock(true, false);
                        updateLockButton();

                        // Save ratio
                        SettingsStore.getInstance().addEntry(ratioKey, ratioPresets, fw + "," + fh, 5);
                    } else {
                        int[] sizes = state.getSizeValues();
                        int fw = sizes[0];
                        int fh = sizes[1];
                        // Each side must be between 1 and the image dimension. On a 4000 x 3000
                        // image, 5000 x 100 fails, as does empty text, which parses to 0.
                        if (fw <= 0 || fw > imageWidth || fh <= 0 || fh > imageHeight) {
                            maxRatioTemplate.setValue("minWidth", "1");
                            maxRatioTemplate.setValue("minHeight", "1");
                            maxRatioTemplate.setValue("maxWidth", "" + imageWidth);
                            maxRatioTemplate.setValue("maxHeight", "" + imageHeight);
                            sizeErrorView.setText(maxRatioTemplate.render());
                            sizeErrorView.setVisibility(View.VISIBLE);
                            return;
                        }

                        // Apply size
                        getPhotoView().setCropSize(fw, fh);
                        getPhotoView().setCropLock(false, true);
                        updateLockButton();

                        // Save size
                        SettingsStore.getInstance().addEntry(sizeKey, sizePresets, fw + "," + fh, 5);
                    }
                }
                // Reached on any other button or after a successful apply. Failed checks return
                // earlier, so the dialog stays open.
                dialog.dismiss3();
            }
        });
        dialogCropSize.setDismissCallback(new MessageDialog.DismissCallback() {
            @Override
            public void onDialogDismissed(MessageDialog dialog) {
                // Tab 1 is stored as "size" and anything else as an empty string, matching the
                // check made when the dialog opens.
                String lastTabState2 = tabs.getSelectedItem() == 1 ? "size" : "";
                SettingsStore.getInstance().putString(getPageKey() + ".Manual.LastTab", lastTabState2);
            }
        });
        dialogCropSize.setCustomView(rootView);
        dialogCropSize.setPaddingMode(0);
        dialogCropSize.show();
    }

    /**
     * Shows a popup holding two-column buttons for every ratio past the first six, in normal and
     * flipped form, plus a row for the preset dialog, reordering and touch scale.
     */
    private void showRatioMenu() {
        final Context context = getContext();
        final OverflowPopup popup = new OverflowPopup(context);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        GridLayout grid = new GridLayout(context);
        ScrollView scrollView = new ScrollView(context);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.addView(grid);

        root.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        int minWidth = LocaleManager.dpToPx(context, 120);
        int row = 0;
        // Starts at 6 because slots 0 to 5 are already on the toolbar. With six or fewer ratios,
        // the grid is empty.
        for (int i = 6, n = ratios.length; i < n; i++) {
            final AspectRatio ratio = ratios[i];
            for (int v = 0; v < 2; v++) {
                final boolean flip = v == 1;
                final int width = ratio.getWidth();
                final int height = ratio.getHeight();
                // A square ratio gets only its normal button, since flipping would repeat it. The
                // row counter still advances after the break.
                if (flip && width == height) {
                    break;
                }

                Button button = ViewUtils.newCompatFrameView(context);
                button.setSingleLine(true);
                button.setEllipsize(TextUtils.TruncateAt.END);
                button.setMinimumWidth(minWidth);
                button.setText(ratio.getDisplayName(context, flip));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismissPopup();
                        if (flip) {
                            // A flipped choice swaps the sides, so 4:3 is applied as 3:4. Unlike
                            // the toolbar buttons, this does not change the ratio's selected flag.
                            getPhotoView().setCropRatio(height, width);
                        } else {
                            getPhotoView().setCropRatio(width, height);
                        }
                        getPhotoView().setCropLock(true, false);
                        updateLockButton();
                    }
                });
                grid.addView(button, new GridLayout.LayoutParams(
                        GridLayout.spec(row),
                        GridLayout.spec(v, GridLayout.FILL)
                ));
            }
            row++;
        }

        // Menu buttons
        LinearLayout layout2 = new LinearLayout(context);
        layout2.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(layout2);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);

        ImageButton buttonPresets = ViewUtils.newPlainCompatViewH(context);
        buttonPresets.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_preset));
        buttonPresets.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismissPopup();
                AspectRatio.showPresetDialog(context, new AspectRatio.OnPresetApplied() {
                    @Override
                    public void onApplied() {
                        // Reloads so that custom ratios changed in the preset dialog appear and
                        // the saved order is applied again.
                        reloadRatios();
                    }
                });
            }
        });
        layout2.addView(buttonPresets, params);

        ImageButton buttonSorton = ViewUtils.newPlainCompatViewH(context);
        buttonSorton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_sort));
        buttonSorton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismissPopup();
                AspectRatio.showReorderDialog(context, allRatios, ratios, new AspectRatio.OnRatiosReordered() {
                    @Override
                    public void onReordered(AspectRatio[] ordered) {
                        // Copies into the existing ratios array, so the toolbar handlers see the
                        // new order. It reads ratios.length entries from ordered.
                        for (int i = 0, n = ratios.length; i < n; i++) {
                            ratios[i] = ordered[i];
                        }
                        refreshPresetLabels();
                        String k = getPageKey() + ".CropRatioOrder";
                        // Saved under the key that reloadRatios reads, so the order is restored on
                        // the next load.
                        String o = AspectRatio.joinLabels(ratios);
                        SettingsStore.getInstance().putString(k, o);
                    }
                });
            }
        });
        layout2.addView(buttonSorton, params);

        Button buttonScale = ViewUtils.newCompatFrameView(context);
        buttonScale.setSingleLine(true);
        int currentScale = getPhotoView().getCropTouchScaleDown();
        buttonScale.setText("1/" + currentScale);
        // Shown selected whenever touch is scaled down, meaning any value above 1.
        buttonScale.setSelected(currentScale > 1);
        buttonScale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismissPopup();
                showScaleMenu();
            }
        });
        layout2.addView(buttonScale, params);

        popup.setContentView(root);
        // Shown below moreButton when isHostReady() is true. Otherwise showAboveAt is used with an
        // offset of the button's width and minus three times its height.
        if (isHostReady()) {
            popup.showBelow(moreButton);
        } else {
            popup.showAboveAt(moreButton, moreButton.getWidth(), -moreButton.getHeight() * 3);
        }
    }

    /** Shows the touch sensitivity (crop region touch threshold scale-down) menu. */
    private void showScaleMenu() {
        final Context context = getContext();
        final OverflowPopup popup = new OverflowPopup(context);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView messageView = ViewUtils.newStartAlignedTextView(context);
        int messagePadding = LocaleManager.dpToPx(context, 8);
        messageView.setPadding(messagePadding, messagePadding, messagePadding, messagePadding);
        messageView.setText(LocaleManager.getString2(context, 645));
        root.addView(messageView);

        // Clamped to at least 1, so a stored 0 or negative value highlights 1/1.
        int value = Math.max(getPhotoView().getCropTouchScaleDown(), 1);

        int minWidth = LocaleManager.dpToPx(context, 120);
        // Start with 1, then step by 2 from 2: 2, 4, 6, ...
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // i advances by 1 after the first button and by 2 after every later one, and the bound is
        // checked once per row of two. The rows begin 1/1 and 1/2, then 1/4 and 1/6, then 1/8 and
        // 1/10.
        for (int i = 1; i <= 16; ) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            root.addView(rowLayout);

            for (int col = 0; col < 2; col++) {
                Button button = ViewUtils.newCompatFrameView(context);
                button.setSingleLine(true);
                button.setEllipsize(TextUtils.TruncateAt.END);
                button.setMinimumWidth(minWidth);
                button.setText("1/" + i);
                button.setSelected(i == value);
                // Copied into a final local because i keeps changing after the listener is
                // created.
                final int valueFinal = i;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismissPopup();
                        getPhotoView().setCropTouchScaleDown(valueFinal);
                    }
                });
                rowLayout.addView(button, params);
                if (i == 1) {
                    i += 1;
                } else {
                    i += 2;
                }
            }
        }

        popup.setContentView(root);
        if (isHostReady()) {
            popup.showBelow(moreButton);
        } else {
            popup.showAboveAt(moreButton, moreButton.getWidth(), -moreButton.getHeight() * 3);
        }
    }

    @Override
    public void onLayoutChanged(boolean landscapeMode) {
        super.onLayoutChanged(landscapeMode);
        // Lets the button grid rearrange its cells for the new orientation.
        presetGrid.arrangeCells(landscapeMode);
    }

    // Build the toolbar buttons
    private void buildToolbar(Context context) {
        // Apply button
        setActionParams(R.drawable.ic_menu_apply, LocaleManager.getString2(context, 49), new Runnable() {
            @Override
            public void run() {
                loadPhoto((String) null);
            }
        });

        // Ratio, menu, edit, fit and lock buttons
        final ColorStateList colorState = LocaleManager.getIconTintColor(context);
        ArrayList<View> buttons = new ArrayList<>();

        // * Ratios
        for (int i = 0; i < 6; i++) {
            final Button button = ViewUtils.newCompatFrameView(context);
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
            // The index is captured rather than the ratio, so a click acts on whatever ratio
            // occupies this slot after a reorder.
            final int index = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AspectRatio ratio = ratios[index];
                    // The first tap applies width:height and marks the ratio selected. A tap on a
                    // selected ratio applies height:width and clears the mark, so repeated taps on
                    // 16:9 alternate between 16:9 and 9:16.
                    if (ratio.isSelected()) {
                        getPhotoView().setCropRatio(ratio.getHeight(), ratio.getWidth());
                    } else {
                        getPhotoView().setCropRatio(ratio.getWidth(), ratio.getHeight());
                    }
                    getPhotoView().setCropLock(true, false);
                    updateLockButton();
                    ratio.toggleSelected();
                    // Relabels only this button, using the flag after the toggle so the label
                    // names the orientation the next tap will produce.
                    button.setText(ratio.getDisplayName(context, ratio.isSelected()));
                }
            });
            presetButtons[i] = button;
            buttons.add(presetButtons[i]);
        }

        // * Ratios menu
        moreButton = ViewUtils.newPlainCompatViewH(context);
        moreButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_more, colorState));
        moreButton.setPadding(0, moreButton.getPaddingTop(), 0, moreButton.getPaddingBottom());
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRatioMenu();
            }
        });
        buttons.add(moreButton);

        // * Edit crop region
        editButton = ViewUtils.newPlainCompatViewH(context);
        editButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_edit, colorState));
        editButton.setPadding(0, editButton.getPaddingTop(), 0, editButton.getPaddingBottom());
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showManualCropDialog();
            }
        });
        buttons.add(editButton);

        // * Fit crop region
        fitButton = ViewUtils.newPlainCompatViewH(context);
        fitButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_crop_fit, colorState));
        fitButton.setPadding(0, fitButton.getPaddingTop(), 0, fitButton.getPaddingBottom());
        fitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPhotoView().fitCropRect();
            }
        });
        buttons.add(fitButton);

        // * Ratio or Size lock
        lockButton = ViewUtils.newPlainCompatViewH(context);
        lockButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_unlock, colorState));
        lockButton.setPadding(0, lockButton.getPaddingTop(), 0, lockButton.getPaddingBottom());
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo view decides which lock the toggle affects, and the icon is then
                // re-read from both lock flags.
                getPhotoView().toggleCropLock();
                updateLockButton();
            }
        });
        buttons.add(lockButton);

        // Buttons are added in this order: six ratios, then more, edit, fit and lock.
        presetGrid = new CellGrid(context, buttons, 2, 2);
        presetGrid.setFillCellFirstPortrait(true);
        getBottomLayout().addView(presetGrid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Each of these event types is delivered to onEvent below. Types 1, 4, 5 and 19 are the
        // only cases it handles.
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 1, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 4, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 5, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 19, this);
    }

    @Override
    public void onZoomChanged(float scale) {
        updateLockButton();
    }

    /**
     * The base class sees every event first. Types 1 and 4 both refresh the image size, cropRect,
     * the ratio list and the right button; type 1 also sets the action state and page titles.
     */
    @Override
    public void onEvent(ToolEvent event) {
        super.onEvent(event);
        switch (event.type) {
            case 4:
                imageWidth = event.width;
                imageHeight = event.height;
                cropRect.set(getPhotoView().getCroppingRect());
                // Must follow the cropRect update, because resetRatios enables editButton from
                // cropRect's size.
                resetRatios();
                setRightButtonEnabled(getPhotoView().isCropEnabled());
                break;

            case 1:
                setActionState(true, false);
                setPageTitles(LocaleManager.getString2(getContext(), 643),
                        getPhotoView().getImageInfo().getName());
                imageWidth = event.width;
                imageHeight = event.height;
                cropRect.set(getPhotoView().getCroppingRect());
                resetRatios();
                setRightButtonEnabled(getPhotoView().isCropEnabled());
                break;

            case 19:
                // For this type the event's data is expected to hold a Rect and its value a flag,
                // where a nonzero value enables the right button.
                cropRect.set((Rect) event.data);
                setRightButtonEnabled(event.value != 0);
                break;

            case 5:
                setZoom(event.value);
                break;
        }
    }

    /** Shared mutable state for the crop dialog's ratio/size inputs and mode. */
    private static class CropInputState {
        /**
         * These equal the tab indexes 0 and 1, which is why the dialog passes a tab index straight
         * to setMode.
         */
        private static final int MODE_RATIO = 0;
        private static final int MODE_SIZE = 1;

        /**
         * -1 means no mode is set yet. readInputs and writeInputs do nothing in that state, and
         * the first setMode always proceeds.
         */
        private int mode = -1;

        /**
         * Holds the last parsed or preset values for each mode across tab switches. The getters
         * return these arrays themselves, not copies.
         */
        private final float[] ratioValues = new float[2];
        private final int[] sizeValues = new int[2];
        private final EditText[] ratioInputs = new EditText[2];
        private final EditText[] sizeInputs = new EditText[2];

        public CropInputState(int sw, int sh, float rw, float rh,
                              EditText ratioWidthInput, EditText ratioHeightInput, EditText sizeWidthInput, EditText sizeHeightInput) {
            ratioValues[0] = rw;
            ratioValues[1] = rh;
            sizeValues[0] = sw;
            sizeValues[1] = sh;
            ratioInputs[0] = ratioWidthInput;
            ratioInputs[1] = ratioHeightInput;
            sizeInputs[0] = sizeWidthInput;
            sizeInputs[1] = sizeHeightInput;
        }

        /**
         * Parses only into the current mode's pair. If either text fails to parse, such as empty
         * text or "abc", both values become 0, which the dialog's range checks then reject.
         */
        private void applyInputs(String widthText, String heightText) {
            if (mode == MODE_RATIO) {
                float fw;
                float fh;
                try {
                    fw = Float.parseFloat(widthText);
                    fh = Float.parseFloat(heightText);
                } catch (Exception e) {
                    fw = 0;
                    fh = 0;
                }
                ratioValues[0] = fw;
                ratioValues[1] = fh;
            } else if (mode == MODE_SIZE) {
                int fw;
                int fh;
                try {
                    fw = Integer.parseInt(widthText);
                    fh = Integer.parseInt(heightText);
                } catch (Exception e) {
                    fw = 0;
                    fh = 0;
                }
                sizeValues[0] = fw;
                sizeValues[1] = fh;
            }
        }

        /**
         * Reads only the active tab's fields; the inactive tab's values stay as last stored.
         */
        private void readInputs() {
            if (mode == MODE_RATIO) {
                applyInputs(ratioInputs[0].getText().toString(), ratioInputs[1].getText().toString());
            } else if (mode == MODE_SIZE) {
                applyInputs(sizeInputs[0].getText().toString(), sizeInputs[1].getText().toString());
            }
        }

        private void writeInputs() {
            if (mode == MODE_RATIO) {
                // Floats print with a decimal, so 16 is shown as "16.0". The cursor is moved to
                // the end after each set.
                ratioInputs[0].setText("" + ratioValues[0]);
                ratioInputs[1].setText("" + ratioValues[1]);
                ViewUtils.moveCursorToEnd(ratioInputs[0]);
                ViewUtils.moveCursorToEnd(ratioInputs[1]);
            } else if (mode == MODE_SIZE) {
                sizeInputs[0].setText("" + sizeValues[0]);
                sizeInputs[1].setText("" + sizeValues[1]);
                ViewUtils.moveCursorToEnd(sizeInputs[0]);
                ViewUtils.moveCursorToEnd(sizeInputs[1]);
            }
        }

        public int getMode() {
            return mode;
        }

        public float[] getRatioValues() {
            // Reads the fields first, so text typed but not yet committed is what gets checked and
            // applied.
            readInputs();
            return ratioValues;
        }

        public int[] getSizeValues() {
            readInputs();
            return sizeValues;
        }

        public void swapRatio() {
            // Reads the typed text before swapping, so ratio fields holding "4" and "3" become
            // "3.0" and "4.0".
            readInputs();
            float first = ratioValues[0];
            ratioValues[0] = ratioValues[1];
            ratioValues[1] = first;
            writeInputs();
        }

        public void swapSize() {
            // Same order as swapRatio, but with whole numbers: "1920" and "1080" become "1080" and
            // "1920".
            readInputs();
            int first = sizeValues[0];
            sizeValues[0] = sizeValues[1];
            sizeValues[1] = first;
            writeInputs();
        }

        public void setMode(int newMode) {
            if (mode == newMode) {
                return;
            }
            // Reads the old mode's fields before switching, so their text is kept in that mode's
            // pair for when the user returns to it.
            readInputs();
            mode = newMode;
            writeInputs();
        }

        public void setManualValues(String widthText, String heightText) {
            // Skips readInputs, so preset text replaces whatever was typed in the current mode's
            // fields.
            applyInputs(widthText, heightText);
            writeInputs();
        }
    }
}
