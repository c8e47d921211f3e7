/*
 * An edit panel that applies one of a set of preset image filters to the photo. It builds a filter
 * toolbar and an effect tab bar above the photo, and a grid of preset buttons below it. Choosing a
 * preset resets the previous one, prepares the photo view and its overlay, and applies the filter
 * inside a loading dialog. Events from the photo view, registered under this panel's page key and
 * layout id, drive the panel's lifecycle: opening selects the first preset, closing clears the
 * current one, and other events update zoom, the apply button and history.
 */
package app.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.guru.rummy.R;

import app.activity.imageoptions.CellGrid;
import app.editor.ToolEvent;
import app.filter.ImageFilter;
import app.filter.preset.FilterPresets;
import app.res.LocaleManager;
import lib.exception.LException;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.ResultDispatcher;
import lib.ui.widget.ViewUtils;

public class DenoiseTool extends BaseEditPanel {
    /**
     * Null before the first selection and after the closing event. selectPreset compares against
     * it to ignore a repeated tap on the same preset.
     */
    private ImageFilter currentPreset;
    private ImageFilter[] presets;
    private Button[] presetButtons;
    private LinearLayout presetContainer;
    private CellGrid presetView;
    private LinearLayout toolContainer;
    private EffectTabBar filterList;
    private FilterToolbar denoisePanel;

    public DenoiseTool(PhotoEditLayout imageView) {
        super(imageView);
        buildViews(getContext());
    }

    @Override // BaseEditPanel
    public int getLayoutId() {
        return 4;
    }

    @Override // BaseEditPanel
    public String getPageKey() {
        return "Denoise";
    }

    @Override // BaseEditPanel
    public void onLayoutChanged(boolean changed) {
        super.onLayoutChanged(changed);
        // Lets the preset grid re-arrange its cells when the layout changes.
        presetView.arrangeCells(changed);
    }

    @Override // BaseEditPanel
    public boolean canEdit() {
        // Editing is possible only while the action is not in its ready state.
        return !isActionReady();
    }

    private void buildViews(Context context) {
        // The apply action calls loadPhoto with null.
        setActionParams(R.drawable.ic_menu_apply, LocaleManager.getString2(context, 49), new Runnable() {
            @Override //Runnable
            public void run() {
                loadPhoto(null);
            }
        });
        toolContainer = new LinearLayout(context);
        toolContainer.setOrientation(LinearLayout.VERTICAL);
        getPhotoBottomLayout().addView(toolContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        denoisePanel = new FilterToolbar(context, this);
        toolContainer.addView(denoisePanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        filterList = new EffectTabBar(context, new EffectTabBar.ActionListener() {
            @Override // EffectTabBar.ActionListener
            public void onStateChanged(boolean isPair, boolean swap) {
                getPhotoView().setPairMode(isPair, swap);
            }

            @Override // EffectTabBar.ActionListener
            public void onParametersChanged() {
                // Re-applies the current preset without the user-action steps, so parameter tweaks
                // do not re-bind the toolbar or dispatch the hint again.
                applyPreset(currentPreset, false);
            }
        });
        toolContainer.addView(filterList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        presets = FilterPresets.createPresets(context);
        presetContainer = new LinearLayout(context);
        presetContainer.setOrientation(LinearLayout.VERTICAL);
        getBottomLayout().addView(presetContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        presetButtons = new Button[presets.length];
        for (int i = 0; i < presets.length; i++) {
            final int index = i;
            Button buttonView = ViewUtils.newCompatFrameView(context);
            buttonView.setText(presets[i].getTitle());
            buttonView.setSingleLine(true);
            buttonView.setEllipsize(TextUtils.TruncateAt.END);
            // Removes horizontal padding so more of each title fits in a grid cell before it is
            // cut off with an ellipsis.
            buttonView.setPadding(0, buttonView.getPaddingTop(), 0, buttonView.getPaddingBottom());
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override // View.OnClickListener
                public void onClick(View view) {
                    selectPreset(index);
                }
            });
            presetButtons[i] = buttonView;
        }
        presetView = new CellGrid(context, presetButtons, 1, 1);
        presetContainer.addView(presetView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // These five registrations must match the event types handled in onEvent. A type not
        // registered here never reaches this panel.
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 1, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 2, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 5, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 7, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 10, this);
    }

    private void selectPreset(int index) {
        final ImageFilter preset = presets[index];
        // Re-selecting the active preset returns early, so the filter is not rebuilt and the
        // overlay is not reset.
        if (preset == currentPreset) return;

        if (currentPreset != null)
            currentPreset.reset();
        currentPreset = preset;

        // Exactly one button is marked as selected, the one at index.
        for (int i = 0; i < presetButtons.length; i++) {
            presetButtons[i].setSelected(i == index);
        }
        getPhotoView().setFilterMode(1);
        getPhotoView().setFilterBrushMode(1);

        // Binds the toolbar under a per-preset key, for example "Denoise." followed by the preset
        // name.
        denoisePanel.bindPrefix(1, getPageKey() + "." + currentPreset.getName());

        int filterFlags = currentPreset.getFlags();
        // Bit 0x100 of the preset's flags decides the canvas swap-size setting for this preset.
        getPhotoView().setCanvasSwapSize((filterFlags & 0x100) != 0);
        // The apply button stays disabled until an event of type 7 reports that the preset differs
        // from its default.
        setRightButtonEnabled(false);

        // The old overlay is cleared before the preset is reset and sized to the current bitmap.
        // The new overlay is therefore created for the right dimensions.
        getPhotoView().resetOverlay();

        currentPreset.reset();
        currentPreset.setSize(getPhotoView().getBitmapWidth(), getPhotoView().getBitmapHeight());
        getPhotoView().setOverlayObject(currentPreset.createOverlay(getContext()));

        applyPreset(currentPreset, true);
    }

    /**
     * setFilter runs through the loading dialog, and an LException is shown as an error dialog.
     * Once the dialog ends, its cancel listener binds the tab bar to the preset. Only for a user
     * selection does it also push the preset's settings into the toolbar and dispatch the preset's
     * hint, if there is one.
     */
    private void applyPreset(final ImageFilter preset, final boolean isUserAction) {
        final LoadingDialog loadingDialog = new LoadingDialog(getContext());
        loadingDialog.setCancelListener(new LoadingDialog.OnCancelListener() {
            @Override // LoadingDialog.OnCancelListener
            public void onCancel(LoadingDialog loadingDialog) {
                filterList.bind(getPageKey(), preset, isUserAction);

                if (isUserAction) {
                    denoisePanel.applySettings(preset);
                    final String callback = currentPreset.getHint();
                    if (callback != null) {
                        ResultDispatcher.dispatchResult(getContext(), callback, false);
                    }
                }
            }
        });
        loadingDialog.runWithDelay(new Runnable() {
            @Override //Runnable
            public void run() {
                try {
                    getPhotoView().setFilter(preset);
                } catch (LException ie) {
                    ErrorDialog.show(getContext(), 39, null, ie);
                }
            }
        });
    }

    @Override // BaseEditPanel
    public void onEvent(ToolEvent event) {
        super.onEvent(event);

        int type = event.type;
        // Opening the panel: it sets the action state, shows the page title with the image name,
        // and selects the first preset.
        if (type == 1) {
            setActionState(true, true);
            setPageTitles(LocaleManager.getString2(getContext(), 552), getPhotoView().getImageInfo().getName());
            filterList.clear();
            selectPreset(0);
        } else if (type == 2) {
            // Clearing currentPreset here means the next opening event's selectPreset(0) is not
            // skipped by the same-preset check.
            currentPreset = null;
            filterList.clear();
        } else if (type == 5) {
            setZoom(event.value);
        } else if (type == 7) {
            // Enables apply only when the current preset is not at its default values.
            setRightButtonEnabled(!currentPreset.isDefault());
        } else if (type == 10) {
            denoisePanel.onHistoryChanged();
        }
    }
}
