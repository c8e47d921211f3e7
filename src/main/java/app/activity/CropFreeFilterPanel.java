/*
 * Free-crop editing panel that runs a ColorOverlayFilter on the photo view and builds its bottom
 * controls: a trim checkbox, a colour swatch with a toggle, and a mask toolbar. It listens for
 * photo-view events 1, 2, 5, 8 and 10. Event 1 restores the stored trim and colour settings and
 * calls startCropFilter, which resets brush and filter and installs the filter through
 * applyFilterState. The toggle and the colour picker reapply the filter. The apply action finishes
 * by calling loadPhoto, passing "FilterFitSize," when trim is checked. Settings are kept under the
 * page key with ".Trim" and ".BackgroundColor" suffixes.
 */
package app.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.guru.rummy.R;

import app.filter.ImageFilter;
import app.filter.basic.ColorOverlayFilter;
import app.editor.ToolEvent;
import base.settings.SettingsStore;
import lib.exception.LException;
import lib.ui.widget.ColorPicker3;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.LColorCodeView;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.ResultDispatcher;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

public class CropFreeFilterPanel extends BaseEditPanel {
    /**
     * Mask toolbar: bound to prefix 2 and the page key in startCropFilter, its shape is saved on
     * event 2, and its settings go to the filter in applyFilterState's cancel listener.
     */
    private FilterToolbar maskButton;
    private ImageFilter cropFilter;

    /**
     * Colour swatch and toggle are shared between the landscape and portrait rows, and
     * onLayoutChanged moves them between the two.
     */
    private LColorCodeView colorView;
    private ImageButton toggleButton;

    /**
     * Layout params for toggleButton: index 0 for landscape (colorRow), index 1 for portrait
     * (colorRowAlt).
     */
    private LinearLayout.LayoutParams[] paramsAlt;

    /**
     * Vertical container in the photo bottom layout, holding primaryRow and, below it, the mask
     * toolbar.
     */
    private LinearLayout rootRow;
    /**
     * Horizontal row shown only in landscape, with trimRow at index 0 followed by colorRow.
     */
    private LinearLayout primaryRow;
    /**
     * Vertical row in the outer bottom layout, shown only in portrait, with trimRow at index 0
     * followed by colorRowAlt.
     */
    private LinearLayout secondaryRow;

    private LinearLayout trimRow;
    private LinearLayout colorRow;
    private LinearLayout colorRowAlt;

    /**
     * Params for trimRow: [0] equal weight inside primaryRow, [1] full width inside secondaryRow.
     */
    private LinearLayout.LayoutParams[] rowParams;
    /**
     * Params for colorView: [0] wrap size with a 4dp start margin, [1] equal weight.
     */
    private LinearLayout.LayoutParams[] rowParamsAlt;

    private CheckBox trimCheck;
    
    /**
     * Sets filter mode 2 and brush mode 1 before binding the toolbar, and keeps the apply button
     * disabled until event 8 or 10 enables it. The filter is reset and sized to the bitmap before
     * its overlay is created from those dimensions.
     */
    private void startCropFilter() {
        getPhotoView().setFilterMode(2);
        getPhotoView().setFilterBrushMode(1);
        this.maskButton.bindPrefix(2, getPageKey());
        this.maskButton.restoreShape();
        getPhotoView().setFilterInverted(true);
        getPhotoView().resetBrush();
        setRightButtonEnabled(false);
        this.cropFilter.reset();
        this.cropFilter.setSize(getPhotoView().getBitmapWidth(), getPhotoView().getBitmapHeight());
        getPhotoView().setOverlayObject(this.cropFilter.createOverlay(getContext()));
        // resetPoints is true only here, so the mask settings and hint are handled in this start
        // path alone.
        applyFilterState(this.cropFilter, true);
    }

    /**
     * Enables apply only when the event value is positive, for example 0 disables it and 3 enables
     * it, then refreshes the toolbar's history state.
     */
    private void updateVisibility(int mask) {
        setRightButtonEnabled(mask > 0);
        this.maskButton.onHistoryChanged();
    }

    /**
     * Index 0 of each params array is for landscape and index 1 for portrait.
     */
    @Override
    public void onLayoutChanged(boolean landscape) {
        super.onLayoutChanged(landscape);
        if (landscape) {
            this.secondaryRow.setVisibility(View.GONE);
            this.primaryRow.setVisibility(View.VISIBLE);

            // Each view is detached first because an Android view can have only one parent, and
            // addView throws if the child is still attached elsewhere.
            ViewUtils.detachFromParent(this.trimRow);
            ViewUtils.detachFromParent(this.colorView);
            ViewUtils.detachFromParent(this.toggleButton);

            // Inserted at index 0 so the trim checkbox comes before colorRow.
            this.primaryRow.addView(this.trimRow, 0, this.rowParams[0]);
            this.colorRow.addView(this.colorView, this.rowParamsAlt[0]);
            this.colorRow.addView(this.toggleButton, this.paramsAlt[0]);
        } else {
            this.primaryRow.setVisibility(View.GONE);
            this.secondaryRow.setVisibility(View.VISIBLE);

            ViewUtils.detachFromParent(this.trimRow);
            ViewUtils.detachFromParent(this.colorView);
            ViewUtils.detachFromParent(this.toggleButton);

            this.secondaryRow.addView(this.trimRow, 0, this.rowParams[1]);
            this.colorRowAlt.addView(this.colorView, this.rowParamsAlt[1]);
            this.colorRowAlt.addView(this.toggleButton, this.paramsAlt[1]);
        }
    }

    @Override
    public boolean canEdit() {
        return !isActionReady();
    }

    private void buildControls(Context context) {
        // Unlike applyFilterState, the apply action sets the colour extra whatever the toggle
        // state. When a mask exists, the shape bounds are fitted before loadPhoto.
        setActionParams(R.drawable.ic_menu_apply, LocaleManager.getString2(context, 49), new Runnable() {
            public void run() {
                String filters = "";
                if (CropFreeFilterPanel.this.trimCheck.isChecked()) {
                    filters = "FilterFitSize,";
                }
                if (CropFreeFilterPanel.this.getPhotoView().hasMask()) {
                    CropFreeFilterPanel.this.maskButton.fitShapeBounds();
                }
                CropFreeFilterPanel.this.cropFilter.setExtra("color", CropFreeFilterPanel.this.colorView.getColor());
                CropFreeFilterPanel.this.loadPhoto(filters);
            }
        });
        // paramsEqual is one instance, used in rowParams[0], rowParamsAlt[1] and paramsAlt[1].
        LinearLayout.LayoutParams paramsMatchWrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams paramsEqual = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        this.rootRow = new LinearLayout(context);
        this.rootRow.setOrientation(LinearLayout.VERTICAL);
        getPhotoBottomLayout().addView(this.rootRow, paramsMatchWrap);

        this.primaryRow = new LinearLayout(context);
        this.primaryRow.setOrientation(LinearLayout.HORIZONTAL);
        this.primaryRow.setGravity(Gravity.CENTER_VERTICAL);
        // Both rows start hidden until onLayoutChanged shows one of them.
        this.primaryRow.setVisibility(View.GONE);
        this.primaryRow.setPadding(0, 0, 0, LocaleManager.getDimensionSize(context, R.dimen.tab_bottom_row_padding_bottom));
        this.rootRow.addView(this.primaryRow, paramsMatchWrap);

        this.secondaryRow = new LinearLayout(context);
        this.secondaryRow.setOrientation(LinearLayout.VERTICAL);
        this.secondaryRow.setVisibility(View.GONE);
        getBottomLayout().addView(this.secondaryRow, paramsMatchWrap);

        this.trimRow = new LinearLayout(context);
        this.trimRow.setOrientation(LinearLayout.HORIZONTAL);

        this.rowParams = new LinearLayout.LayoutParams[2];
        this.rowParams[0] = paramsEqual;
        this.rowParams[1] = paramsMatchWrap;

        this.trimCheck = ViewUtils.newStartCenteredView(context);
        this.trimCheck.setText(LocaleManager.getString2(context, 139));
        this.trimCheck.setSingleLine(true);
        // Each click stores the checkbox state; event 1 reads it back with true as the default.
        this.trimCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SettingsStore.getInstance().putBoolean(CropFreeFilterPanel.this.getPageKey() + ".Trim", CropFreeFilterPanel.this.trimCheck.isChecked());
            }
        });

        this.trimRow.addView(this.trimCheck);

        this.colorRow = new LinearLayout(context);
        this.colorRow.setOrientation(LinearLayout.HORIZONTAL);
        this.primaryRow.addView(this.colorRow);

        this.colorRowAlt = new LinearLayout(context);
        this.colorRowAlt.setOrientation(LinearLayout.HORIZONTAL);
        this.colorRowAlt.setPadding(0, LocaleManager.getDimensionSize(context, R.dimen.tab_bottom_row_spacing_landscape), 0, 0);
        this.secondaryRow.addView(this.colorRowAlt, paramsMatchWrap);

        LinearLayout.LayoutParams paramsColor = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsColor.setMarginStart(LocaleManager.dpToPx(context, 4));

        this.colorView = new LColorCodeView(context);
        // Placeholder colour; event 1 replaces it with the stored ".BackgroundColor" value,
        // default 0.
        this.colorView.setColor(0);
        this.colorView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CropFreeFilterPanel.this.pickColor(CropFreeFilterPanel.this.colorView);
            }
        });

        this.rowParamsAlt = new LinearLayout.LayoutParams[2];
        this.rowParamsAlt[0] = paramsColor;
        this.rowParamsAlt[1] = paramsEqual;

        this.toggleButton = ViewUtils.newPlainCompatViewH(context);
        this.toggleButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_crop_toggle_color));
        this.toggleButton.setMinimumWidth(LocaleManager.dpToPx(context, 42));
        // Flips the selection and reapplies the filter without resetPoints, so the overlay colour
        // is switched on or off and the mask is left alone.
        this.toggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ImageButton imageButton = CropFreeFilterPanel.this.toggleButton;
                boolean z = true;
                if (CropFreeFilterPanel.this.toggleButton.isSelected()) {
                    z = false;
                }
                imageButton.setSelected(z);
                CropFreeFilterPanel.this.applyFilterState(CropFreeFilterPanel.this.cropFilter, false);
            }
        });

        this.paramsAlt = new LinearLayout.LayoutParams[2];
        this.paramsAlt[0] = paramsColor;
        this.paramsAlt[1] = paramsEqual;

        // Shape-mask button hidden; the toolbar takes the remaining height with weight 1.
        this.maskButton = new FilterToolbar(context, this);
        this.maskButton.setShapeMaskButtonVisible(false);
        this.rootRow.addView(this.maskButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        // Created once and reused on every start; startCropFilter resets and resizes it.
        this.cropFilter = new ColorOverlayFilter(context, "LCropFreeFilter", "LCropFreeFilter");

        // Registers exactly the event types that onEvent handles, using the page key and layout
        // id.
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 1, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 2, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 5, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 8, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 10, this);
    }

    /**
     * Every colour set is stored and updates the swatch, but the filter is reapplied only while
     * the toggle is selected; otherwise applyFilterState would set a null colour anyway.
     */
    private void pickColor(final LColorCodeView view) {
        ColorPicker3 picker = new ColorPicker3() {
            @Override
            public int getColor() {
                return view.getColor();
            }

            @Override
            public void setColor(int value) {
                view.setColor(value);
                SettingsStore.getInstance().putInt(CropFreeFilterPanel.this.getPageKey() + ".BackgroundColor", value);
                if (CropFreeFilterPanel.this.toggleButton.isSelected()) {
                    CropFreeFilterPanel.this.applyFilterState(CropFreeFilterPanel.this.cropFilter, false);
                }
            }
        };
        picker.setAlphaEnabled(true);
        picker.createView(getContext());
    }

    /**
     * The "color" extra is the swatch colour when the toggle is selected and null otherwise.
     * setFilter then runs behind a LoadingDialog, and an LException is shown as error 39 instead
     * of propagating.
     */
    private void applyFilterState(final ImageFilter filter, final boolean resetPoints) {
        if (this.toggleButton.isSelected()) {
            filter.setExtra("color", this.colorView.getColor());
        } else {
            filter.setExtra("color", (Object) null);
        }
        LoadingDialog dlg = new LoadingDialog(getContext());
        dlg.setCancelListener(new LoadingDialog.OnCancelListener() {
            public void onCancel(LoadingDialog dlg) {
                // resetPoints is true only on the call from startCropFilter, which is when mask settings
                // are applied and any crop warning is shown.
                if (resetPoints) {
                    CropFreeFilterPanel.this.maskButton.applySettings(filter);
                    String msg = CropFreeFilterPanel.this.cropFilter.getHint();
                    if (msg != null) {
                        ResultDispatcher.dispatchResult(CropFreeFilterPanel.this.getContext(), msg, false);
                    }
                }
            }
        });
        dlg.runWithDelay(new Runnable() {
            public void run() {
                try {
                    CropFreeFilterPanel.this.getPhotoView().setFilter(filter);
                } catch (LException e) {
                    ErrorDialog.show(CropFreeFilterPanel.this.getContext(), 39, (String) null, e);
                }
            }
        });
    }

    @Override
    public void onEvent(ToolEvent evt) {
        super.onEvent(evt);
        int i = evt.type;
        if (i != 1) {
            if (i != 2) {
                if (i != 5) {
                    if (i != 8) {
                        if (i == 10) {
                            updateVisibility(evt.value);
                        }
                    } else if (getPhotoView().getFilterMode() == 2) {
                        // In filter mode 2 apply is always enabled. In other modes it needs brush
                        // undo steps, so a count of 0 disables it.
                        setRightButtonEnabled(true);
                    } else {
                        setRightButtonEnabled(getPhotoView().getFilterBrushUndoCount() > 0);
                    }
                } else {
                    setZoom(evt.value);
                }
            } else {
                this.maskButton.saveShape();
            }
        } else {
            // Trim and colour are restored and the toggle is cleared before startCropFilter, so
            // the first applyFilterState sends a null colour.
            setActionState(true, true);
            setPageTitles(LocaleManager.getString2(getContext(), 648), getPhotoView().getImageInfo().getName());
            this.trimCheck.setChecked(SettingsStore.getInstance().getBoolean(getPageKey() + ".Trim", true));
            this.colorView.setColor(SettingsStore.getInstance().getInt(getPageKey() + ".BackgroundColor", 0));
            this.toggleButton.setSelected(false);
            startCropFilter();
        }
    }

    @Override
    public String getPageKey() {
        return "Crop.Free";
    }

    public CropFreeFilterPanel(PhotoEditLayout rootView) {
        super(rootView);

        // Controls are built after super(rootView) because they use the context, photo view and
        // layouts from the base panel.
        buildControls(getContext());
    }

    @Override
    public int getLayoutId() {
        return 4;
    }
}
