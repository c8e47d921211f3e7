/*
 * Edit panel that applies one correction filter at a time to the photo view, chosen from a grid of
 * preset buttons. Selecting a preset does four things. It resets the previous filter, picks a
 * photo-view filter mode from the preset's flag bits and installs the filter's overlay. It then
 * renders through applyFilter, which also rebinds the slider tab bar, the button bar and the
 * history toolbar. Photo-view events registered in buildUi drive the rest: type 1 starts a session
 * at preset 0, type 2 drops the current filter, and the other types update zoom, the apply button
 * or filter values. currentFilter is shared by all these handlers and is null between a type 2
 * event and the next type 1 event.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.TooltipCompat;

import com.guru.rummy.R;

import app.activity.imageoptions.AlertDialogs;
import app.activity.imageoptions.CellGrid;
import app.filter.ImageFilter;
import app.filter.portrait.CorrectionEffect;
import app.editor.ToolEvent;
import lib.exception.LException;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.ResultDispatcher;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

public class CorrectionFilterPanel extends BaseEditPanel {

    /**
     * Holds presetRow in tablet layout and is shown only then; see onLayoutChanged.
     */
    private LinearLayout presetContainer;
    private LinearLayout presetRow;
    private LinearLayout filterContainer;

    /**
     * Other parent for buttonGrid outside tablet layout, shown only then.
     */
    private LinearLayout hiddenContainer;
    
    private EffectTabBar sliderPanel;
    private FilterToolbar historyPanel;
    private ImageFilter currentFilter;                 // currently active image filter effect
    /**
     * Index 0 is the neutral preset that back press and session start return to; each index i of 1
     * or more has button i - 1.
     */
    private ImageFilter[] presets;    // list of available filter effects

    /**
     * Button k selects presets[k + 1], so this array is one shorter than presets.
     */
    private Button[] presetButtons;
    /**
     * Moved between presetRow and hiddenContainer on each layout change.
     */
    private CellGrid buttonGrid;

    private FilterButtonBar filterBar;

    public CorrectionFilterPanel(PhotoEditLayout host) {
        super(host);
        buildUi(getContext());
    }    

    @Override
    public boolean onBackPressed() {
        // A null or default filter has nothing to discard, so the base panel handles back as
        // usual.
        if ((this.currentFilter == null) || this.currentFilter.isDefault()) {
            return super.onBackPressed();
        }
        // When the action is not ready, the filter drops back to the neutral preset without
        // asking, and the back press is consumed.
        if (!isActionReady()) {
            selectPreset(0);
            return true;
        }
        // Otherwise a confirmation dialog is shown, keyed by page key plus filter name; confirming
        // returns to preset 0.
        AlertDialogs.showMenuDialog(getContext(), currentFilter.getTitle(), true, new Runnable() {
            @Override
            public void run() {
                selectPreset(0);
            }
        }, getPageKey() + "." + currentFilter.getName());
        return true;
    }

    // private
    
    private Runnable resetScaleTask = new Runnable() {
        @Override
        public void run() {
            // Posted 100 ms after a filter with flag 0x200 is rendered, as a second scale reset
            // after the immediate one in selectPreset.
            getPhotoView().setScale(0);
        }
    };



    /**
     * Runs for event type 7. Only filters with flag bit 1 tie the apply button to isChanged;
     * others keep the state that selectPreset or applyFlags set.
     */
    private void updateApplyButton() {
        if ((this.currentFilter.getFlags() & 1) == 0) {
            return;
        }
        setRightButtonEnabled(this.currentFilter.isChanged());
    }

    /**
     * Runs for event type 10, and only filters with flag bit 4 react. Apply is enabled only for a
     * positive value, so 0 disables it, and the history toolbar is told its state changed.
     */
    private void onSliderChanged(int sliderValue) {
        if ((this.currentFilter.getFlags() & 4) == 0) {
            return;
        }
        setRightButtonEnabled(sliderValue > 0);
        historyPanel.onHistoryChanged();
    }

    /**
     * index must lie within presets. Reselecting the active filter returns at once without
     * re-rendering.
     */
    private void selectPreset(int index) {
        ImageFilter nextFilter = this.presets[index];
        if (nextFilter == this.currentFilter) {
            return;
        }
        // The outgoing filter is reset so its values do not persist when it is chosen again.
        if (this.currentFilter != null) {
            this.currentFilter.reset();
        }
        this.currentFilter = nextFilter;
        // Bit 1 takes precedence, then bit 2, then bit 4. For example, flags 0x6 give mode 2 with
        // apply enabled, while 0x5 falls to mode 1 because bit 1 is set. Each branch binds the
        // history toolbar to the same mode number.
        boolean useOverlay = (this.currentFilter.getFlags() & 1) != 0;
        if (!useOverlay && (this.currentFilter.getFlags() & 2) != 0) {
            getPhotoView().setFilterMode(2);
            getPhotoView().setFilterBrushMode(1);
            historyPanel.bindPrefix(2, getPageKey() + "." + currentFilter.getName());
            setRightButtonEnabled(true);
        } else if (!useOverlay && (this.currentFilter.getFlags() & 4) != 0) {
            getPhotoView().setFilterMode(3);
            getPhotoView().setFilterBrushMode(1);
            historyPanel.bindPrefix(3, getPageKey() + "." + currentFilter.getName());
            setRightButtonEnabled(false);
        } else {
            getPhotoView().setFilterMode(1);
            getPhotoView().setFilterBrushMode(1);
            historyPanel.bindPrefix(1, getPageKey() + "." + currentFilter.getName());
            setRightButtonEnabled(false);
        }
        // flag 0x100 enables the mask, flag 0x200 resets the zoom
        getPhotoView().setPreviewEnabled((this.currentFilter.getFlags() & 0x100) != 0);
        if ((this.currentFilter.getFlags() & 0x200) != 0) {
            getPhotoView().setScale(0);
        }
        // The filter is reset and sized to the current bitmap before its overlay is created. The
        // render uses resetTabArea true, which also refreshes the preset row and history toolbar.
        getPhotoView().resetOverlay();
        this.currentFilter.reset();
        this.currentFilter.setSize(getPhotoView().getBitmapWidth(), getPhotoView().getBitmapHeight());
        getPhotoView().setOverlayObject(this.currentFilter.createOverlay(getContext()));
        getPhotoView().setOverlayObjectEnabled(true);
        applyFilter(this.currentFilter, true);
    }

    /**
     * Carries out a flag set that the filter returns for a button click or a bitmap sync. Bit 4
     * wins over bit 8, so 0xC only enables the overlay. Bit 1 rebinds the button bar to the
     * filter's new button states, and bit 2 re-renders without resetting the tab area and enables
     * apply.
     */
    private void applyFlags(int flags) {
        if ((flags & 4) != 0) {
            getPhotoView().setOverlayObjectEnabled(true);
        } else if ((flags & 8) != 0) {
            getPhotoView().setOverlayObjectEnabled(false);
        }
        if ((flags & 1) != 0) {
            this.filterBar.setImageFilter(this.currentFilter);
        }
        if ((flags & 2) != 0) {
            applyFilter(this.currentFilter, false);
            setRightButtonEnabled(true);
        }
    }

    @Override
    public String getPageKey() { return "Filter.Correction"; }

    @Override
    public boolean canEdit() { return true; }

    @Override
    public int getLayoutId() {
        // The same value is passed as the layout id with every event registration in buildUi.
        return 4;
    }

    @Override
    public void onLayoutChanged(boolean tabletMode) {
        super.onLayoutChanged(tabletMode);
        // Detaching comes first because an Android view can have only one parent. The grid is then
        // attached to presetRow or hiddenContainer, and its cells are rearranged for the mode.
        ViewUtils.detachFromParent(this.buttonGrid);
        if (tabletMode) {
            this.presetContainer.setVisibility(View.VISIBLE);
            this.hiddenContainer.setVisibility(View.GONE);
            this.presetRow.addView(this.buttonGrid);
        } else {
            this.presetContainer.setVisibility(View.GONE);
            this.hiddenContainer.setVisibility(View.VISIBLE);
            this.hiddenContainer.addView(this.buttonGrid);
        }
        this.buttonGrid.arrangeCells(tabletMode);
    }

    private void buildUi(Context context) {

        // panels

        setActionParams(R.drawable.ic_menu_apply, LocaleManager.getString2(context, 49), new Runnable() {
            @Override
            public void run() {
                loadPhoto(null);
            }
        });

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The bar reports a button index; the current filter maps it to flags that applyFlags
        // carries out.
        this.filterBar = new FilterButtonBar(context, new FilterButtonBar.ButtonListener() {
            @Override
            public void onItemClick(int button) {
                applyFlags(currentFilter.getButtonFlags(button));
            }
        });

        getPhotoBottomLayout().addView(this.filterBar, layoutParams);

        this.filterContainer = new LinearLayout(context);
        this.filterContainer.setOrientation(LinearLayout.VERTICAL);
        getPhotoBottomLayout().addView(this.filterContainer, layoutParams);

        this.historyPanel = new FilterToolbar(context, this);
        this.filterContainer.addView(this.historyPanel, layoutParams);

        
        // Parameter edits from the tabs re-render without resetting the tab area, and the tab
        // bar's state toggle drives the photo view's pair mode.
        this.sliderPanel = new EffectTabBar(context, new EffectTabBar.ActionListener() {
            @Override
            public void onParametersChanged() {
                applyFilter(currentFilter, false);
            }
            @Override
            public void onStateChanged(boolean enabled, boolean swap) {
                getPhotoView().setPairMode(enabled, swap);
            }
        });
        this.filterContainer.addView(this.sliderPanel, layoutParams);

        // bars

        this.presetContainer = new LinearLayout(context);
        this.presetContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Starts hidden; onLayoutChanged decides which of the two containers is shown.
        this.presetContainer.setVisibility(View.GONE);
        getBottomLayout().addView(this.presetContainer, layoutParams);

        this.hiddenContainer = new LinearLayout(context);
        this.hiddenContainer.setVisibility(View.GONE);
        getBottomLayout().addView(this.hiddenContainer, layoutParams);

        this.presetRow = new LinearLayout(context);
        this.presetRow.setOrientation(LinearLayout.HORIZONTAL);
        this.presetContainer.addView(this.presetRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // presets must hold at least the neutral entry; with exactly one entry the grid gets no
        // buttons.
        this.presets = CorrectionEffect.getFilters(context);
        this.presetButtons = new Button[this.presets.length - 1];
        // index 0 is the neutral preset and gets no button
        for (int i = 1; i < this.presets.length; ++i) {
            // Copied to a final local so each click listener captures its own preset index.
            final int index = i;

            Button button = ViewUtils.newCompatFrameView(context);
            button.setText(this.presets[i].getTitle());
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPreset(index);
                }
            });

            TooltipCompat.setTooltipText(button, button.getText());

            presetButtons[i - 1] = button;
        }

        buttonGrid = new CellGrid(context, presetButtons, 2, 2);
        LinearLayout.LayoutParams gridLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Weight 1 lets the grid take the remaining space of its row.
        gridLayoutParams.weight = 1;
        buttonGrid.setLayoutParams(gridLayoutParams);

        // events

        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 1, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 2, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 5, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 7, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 10, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 12, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 22, this);
    }

    /**
     * The photo view's filter is set in the dialog's delayed runnable, and any LException is shown
     * as an error dialog rather than thrown. The tab bar and button bar are rebound from the
     * dialog's cancel listener. When resetTabArea is true, that listener also refreshes the preset
     * row, history toolbar and hint and schedules the zoom reset.
     */
    private void applyFilter(ImageFilter filter, boolean resetTabArea) {
        LoadingDialog progressDialog = new LoadingDialog(getContext());
        progressDialog.setCancelListener(new LoadingDialog.OnCancelListener() {
            @Override
            public void onCancel(LoadingDialog dialog) {
                sliderPanel.bind(getPageKey(), filter, resetTabArea);
                filterBar.setImageFilter(filter);
                if (resetTabArea) {
                    // The preset grid stays visible only while the neutral filter is active, so
                    // choosing any other preset hides it.
                    presetRow.setVisibility(filter.isDefault() ? View.VISIBLE : View.GONE);
                    presetRow.postInvalidate();
                    historyPanel.applySettings(filter);
                    String helpSlug = filter.getHint();
                    // A filter without a hint dispatches nothing.
                    if (helpSlug != null) {
                        ResultDispatcher.dispatchResult(getContext(), helpSlug, false);
                    }
                    if ((filter.getFlags() & 0x200) != 0) {
                        getPhotoView().postDelayed(resetScaleTask, 100);
                    }
                }
            }
        });
        progressDialog.runWithDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    getPhotoView().setFilter(filter);
                } catch (LException e) {
                    ErrorDialog.show(getContext(), 39, null, e);
                }
            }
        });
    }

    @Override
    public void onEvent(ToolEvent event) {

        // Base handling runs first for every event type.
        super.onEvent(event);
        switch (event.type) {
            case 1: {
                // Type 1 starts the session: titles show the image name, the sliders are cleared
                // and the neutral preset is selected.
                setActionState(true, true);
                setPageTitles(LocaleManager.getString2(getContext(), 542), getPhotoView().getImageInfo().getName());
                sliderPanel.clear();
                selectPreset(0);
                break;
            }
            case 2: {
                // Nulling the filter keeps the next selectPreset(0) from hitting the same-filter
                // early return, so a new session renders again.
                this.currentFilter = null;
                sliderPanel.clear();
                break;
            }
            case 5: {
                setZoom(event.value);
                break;
            }
            case 7: {
                updateApplyButton();
                break;
            }
            case 10: {
                onSliderChanged(event.value);
                break;
            }
            case 12: {
                // Assumes an active filter. The filter syncs to the current bitmap size and
                // returns flags for applyFlags.
                Bitmap bm = getPhotoView().getBitmap();
                applyFlags(this.currentFilter.syncValues(bm.getWidth(), bm.getHeight()));
                break;
            }
            case 22: {
                // Ignored while no filter is active or the filter takes no parameters. event.data
                // must be an int[].
                if (this.currentFilter != null && this.currentFilter.hasParameters()) {
                    this.currentFilter.setParameters((int[]) event.data);
                    applyFilter(this.currentFilter, false);
                }
                break;
            }
        }
    }
}
