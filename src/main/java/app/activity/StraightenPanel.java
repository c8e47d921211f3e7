/*
 * Builds the straighten panel: a slider and ±0.1° buttons that set the photo view's rotation angle
 * within -15° to 15°, plus horizontal and vertical flip toggles. User actions only send new values
 * to the photo view. The panel's angle and image size fields are updated from the events it
 * receives, and applyAngle then mirrors them on the slider, the size title and the apply button.
 * In landscape the ±0.1° buttons sit beside the slider and the flips open from a popup; in
 * portrait a cell grid holds duplicate ±0.1° and flip buttons, and the popup keeps the grid's flip
 * buttons in sync.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.guru.rummy.R;

import java.util.ArrayList;

import app.activity.imageoptions.CellGrid;
import core.editor.PhotoView;
import core.editor.PhotoView.EventListener;
import app.editor.ToolEvent;
import lib.ui.widget.LSlider;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

public class StraightenPanel extends BaseEditPanel implements EventListener {

    private ImageButton addButton;
    private Button incButton, decButton;
    private LSlider angleSlider;
    private LinearLayout angleRow;
    private CellGrid gridView;
    /**
     * Last rotation reported by the photo view, in degrees within (-180, 180]; the ±0.1° buttons
     * step from this value, not from the slider.
     */
    private float angle;
    /**
     * Image size from the latest event, divided by the straighten scale in applyAngle to show the
     * output size.
     */
    private int imageWidth = 0, imageHeight = 0;
    private ImageButton flipHButton, flipVButton;

    public StraightenPanel(final PhotoEditLayout host) {
        super(host);
        Context context = getContext();
        buildUi(context);
    }

    @Override
    public String getPageKey() {
        return "Straighten";
    }

    @Override
    public int getLayoutId() {
        return 256;
    }

    @Override
    public boolean canEdit() {
        return !isActionReady();
    }

    private void buildUi(final Context context) {

        // ============ Action Bar ==============

        setActionParams(R.drawable.ic_menu_apply, LocaleManager.getString2(context, 49), new Runnable() {
            @Override
            public void run() {
                loadPhoto(null);
            }
        });

        // ================ Main Panels =======================

        int paddingMedium = LocaleManager.getDimensionSize(context, R.dimen.tab_bottom_row_padding_bottom);
        ColorStateList tint = LocaleManager.getIconTintColor(context);

        FrameLayout rootView = new FrameLayout(context);
        getMiddleLayout().addView(rootView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // ============= Flip popup ===============

        addButton = ViewUtils.newPlainCompatViewH(context);
        addButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_plus, tint));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFlipPopup();
            }
        });
        FrameLayout.LayoutParams lpFrame = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lpFrame.gravity = Gravity.BOTTOM | Gravity.END;
        lpFrame.topMargin = paddingMedium;
        rootView.addView(addButton, lpFrame);

        LinearLayout.LayoutParams lpWrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // ======== Buttons + Slider Row ===================

        View.OnClickListener decClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhotoView photoView = getPhotoView();
                photoView.setRotationAngle(normalizeAngle(angle - 0.1f));
            }
        };

        View.OnClickListener incClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhotoView photoView = getPhotoView();
                photoView.setRotationAngle(normalizeAngle(angle + 0.1f));
            }
        };

        angleRow = new LinearLayout(context);
        // Forced left-to-right so -0.1° stays on the left and +0.1° on the right in every locale.
        angleRow.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        angleRow.setOrientation(LinearLayout.HORIZONTAL);
        angleRow.setGravity(Gravity.CENTER_VERTICAL);
        getBottomLayout().addView(angleRow, lpWrap);

        // ========= Left Buttons ==============

        decButton = ViewUtils.newCompatFrameView(context);
        decButton.setText("-0.1°");
        decButton.setOnClickListener(decClick);
        angleRow.addView(decButton);

        // === Slider ====

        angleSlider = new LSlider(context);
        // Progress is in tenths of a degree: -150 to 150 covers -15.0° to 15.0°, the same range
        // onEvent gives the photo view.
        angleSlider.setRange(-150, 150);
        angleSlider.setProgress(0);
        angleSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
            @Override
            public void onStartTrackingTouch(LSlider slider) {
                getPhotoView().beginInteraction(null);
            }

            @Override
            public void onStopTrackingTouch(LSlider slider) {
                getPhotoView().endInteraction();
            }

            @Override
            public void onProgressChanged(LSlider slider, int progress, boolean byUser) {
                // Only user changes rotate the photo. Changes reported with byUser false, such as
                // any caused by applyAngle's setProgress, are ignored, so the angle is not sent
                // back to the photo view.
                if (byUser) {
                    // Example: progress -37 becomes -3.7°.
                    float angle = progress / 10.0f;
                    getPhotoView().setRotationAngle(normalizeAngle(angle));
                }
            }

            @Override
            public String formatValue(int progress) {
                // Shows tenths as degrees, e.g. 25 as "2.5°".
                return "" + (progress / 10.0f) + "°";
            }
        });

        angleRow.addView(angleSlider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        // ========= Right Buttons ==============

        incButton = ViewUtils.newCompatFrameView(context);
        incButton.setText("+0.1°");
        incButton.setOnClickListener(incClick);
        angleRow.addView(incButton);

        // ========================= Grid layout ===========================

        ArrayList<View> views = new ArrayList<View>();

        Button decLowButton = ViewUtils.newCompatFrameView(context);
        decLowButton.setText("-0.1°");
        decLowButton.setOnClickListener(decClick);
        views.add(decLowButton);

        Button incLowButton = ViewUtils.newCompatFrameView(context);
        incLowButton.setText("+0.1°");
        incLowButton.setOnClickListener(incClick);
        views.add(incLowButton);

        flipHButton = ViewUtils.newPlainCompatViewH(context);
        flipHButton
                .setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_fliph, tint));
        flipHButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The selected state is read back from the photo view after toggling, so the
                // button follows the photo view's flip state.
                getPhotoView().setRotationFlipX(!getPhotoView().getRotationFlipX());
                v.setSelected(getPhotoView().getRotationFlipX());
            }
        });
        views.add(flipHButton);

        flipVButton = ViewUtils.newPlainCompatViewH(context);
        flipVButton
                .setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_flipv, tint));
        flipVButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getPhotoView().setRotationFlipY(!getPhotoView().getRotationFlipY());
                v.setSelected(getPhotoView().getRotationFlipY());
            }
        });
        views.add(flipVButton);

        gridView = new CellGrid(context, views, 1, 2);
        getBottomLayout().addView(gridView, lpWrap);

        // =========================================
        // Register for receiving state changes
        // =========================================

        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 1, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 4, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 18, this);
    }

    /**
     * Shows the current angle on the slider in tenths, truncated toward zero (3.79° gives 37), and
     * the output size in the extra title. Example: a 1000×800 image with straighten scale 1.25 is
     * shown as 800×640. modified enables or disables the apply button.
     */
    private void applyAngle(boolean modified) {
        angleSlider.setProgress((int) (10 * angle));
        float scaler = getPhotoView().getRotationStraightenScale();
        int w = (int) (imageWidth / scaler);
        int h = (int) (imageHeight / scaler);
        setExtraTitle(formatActionLabel(w, h, true));
        setRightButtonEnabled(modified);

    }

    /**
     * Wraps any angle into (-180, 180]. Negative inputs are first raised by enough whole turns to
     * be non-negative, because Java's % keeps the sign of the left operand. Examples: -0.1 becomes
     * 359.9 and then -0.1; -370 is raised by 720 to 350 and then becomes -10; 190 becomes -170.
     */
    private float normalizeAngle(float angle) {
        if (angle < 0) {
            angle += (Math.abs((int) (angle / 360)) + 1) * 360;
        }

        angle %= 360;
        if (angle > 180) {
            angle -= 360f;
        }
        return angle;
    }

    @Override
    public void onLayoutChanged(boolean toLand) {
        super.onLayoutChanged(toLand);
        // Landscape shows the add button and the inline ±0.1° buttons and hides the grid; portrait
        // does the reverse, so only one set of these controls is visible at a time.
        if (toLand) {
            addButton.setVisibility(View.VISIBLE);
            decButton.setVisibility(View.VISIBLE);
            incButton.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.GONE);
            decButton.setVisibility(View.GONE);
            incButton.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        }
        int paddingMedium = LocaleManager.getDimensionSize(getContext(),
                R.dimen.tab_bottom_row_spacing_landscape);
        // Vertical padding is applied only in portrait, where the row sits above the grid.
        angleRow.setPadding(0, toLand ? 0 : paddingMedium, 0, toLand ? 0
                : paddingMedium);
        gridView.arrangeCells(toLand);
    }

    /**
     * Creates new flip buttons each time it opens. These are locals that shadow the fields, and
     * each click closes the popup, toggles the flip and updates the panel's own grid button so
     * both sets agree.
     */
    private void showFlipPopup() {
        Context context = getContext();
        final OverflowPopup popup = new OverflowPopup(context);

        LinearLayout zoomLayout = new LinearLayout(context);
        zoomLayout.setOrientation(LinearLayout.HORIZONTAL);

        // =========================================

        int width = LocaleManager.dpToPx(context, 80);
        ColorStateList tint = LocaleManager.getIconTintColor(context);

        ImageButton flipHButton = ViewUtils.newPlainCompatViewH(context);
        flipHButton.setMinimumWidth(width);
        flipHButton.setImageDrawable(LocaleManager.getTintedDrawable(
                context, R.drawable.ic_fliph, tint));
        flipHButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popup.dismissPopup();
                getPhotoView().setRotationFlipX(!getPhotoView().getRotationFlipX());
                StraightenPanel.this.flipHButton.setSelected(getPhotoView().getRotationFlipX());
            }
        });
        zoomLayout.addView(flipHButton);
        // Initial selection comes from the photo view, since these buttons are new each time.
        flipHButton.setSelected(getPhotoView().getRotationFlipX());

        // =========================================

        ImageButton flipVButton = ViewUtils.newPlainCompatViewH(context);
        flipVButton.setMinimumWidth(width);
        flipVButton.setImageDrawable(LocaleManager.getTintedDrawable(
                context, R.drawable.ic_flipv, tint));
        flipVButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popup.dismissPopup();
                getPhotoView().setRotationFlipY(!getPhotoView().getRotationFlipY());
                StraightenPanel.this.flipVButton.setSelected(getPhotoView().getRotationFlipY());
            }
        });
        zoomLayout.addView(flipVButton);
        flipVButton.setSelected(getPhotoView().getRotationFlipY());

        popup.setContentView(zoomLayout);
        popup.showBelow(addButton);
    }

    @Override
    public void onEvent(ToolEvent event) {
        super.onEvent(event);
        switch (event.type) {
            case 1:
                // Type 1 configures the rotation range and mode, then falls into the type 4 reset.
                setActionState(false, false);

                setPageTitles(LocaleManager.getString2(getContext(), 650), getPhotoView().getImageInfo().getName());

                // Matches the slider's range of -150 to 150 tenths.
                getPhotoView().setRotationRange(-15.0f, 15.0f);
                getPhotoView().setRotationMode(2);
                // falls through to reset the angle

            case 4:
                // Reset: angle back to 0, size taken from the event, apply disabled, and flip
                // buttons synced with the photo view.
                angle = 0;
                imageWidth = event.width;
                imageHeight = event.height;
                applyAngle(false);
                flipHButton.setSelected(getPhotoView().getRotationFlipX());
                flipVButton.setSelected(getPhotoView().getRotationFlipY());

                return;

            case 18:
                // Type 18 carries the new angle in floatValue and, in data, the rectangle whose
                // size is shown.
                angle = normalizeAngle(event.floatValue);
                RectF rect = (RectF) event.data;
                imageWidth = (int) rect.width();
                imageHeight = (int) rect.height();
                boolean modified;
                // Counts as modified unless the angle is 0, neither flip is set and event.value is
                // 0.
                modified = !(angle == 0 && !getPhotoView()
                        .getRotationFlipX()
                        && !getPhotoView().getRotationFlipY() && event.value == 0);
                applyAngle(modified);
                return;

        }
    }

}
