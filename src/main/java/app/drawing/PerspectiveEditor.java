/*
 * Builds a modal editor that lets the user reshape a photo item's perspective in a PerspectiveView
 * placed above a row of tool buttons. The perspective state is saved when the dialog opens, and
 * the dismiss callback always calls restoreState and then notifies the change listener. OK
 * therefore calls saveState again before dismissing, while cancel does not, so the two buttons
 * differ only in which saved state is restored. The knob pad is a separate popup. It selects one
 * of four corner knobs through setMoveKnobIndex and nudges that knob with moveKnob, and closing
 * the popup sets the index back to -1.
 */
package app.drawing;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.appcompat.widget.TooltipCompat;
import androidx.gridlayout.widget.GridLayout;

import com.guru.rummy.R;

import app.activity.imageoptions.AlertDialogs;
import app.activity.imageoptions.PresetDialog;
import app.res.LocaleManager;
import base.settings.SettingsStore;
import lib.image.bitmap.BitmapHolder;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ViewUtils;

/**
 * Stateless holder of static builders; all per-dialog state lives in the views and anonymous
 * listeners created by each call.
 */
public class PerspectiveEditor {

    /** Add overflow popup to choose the knob that should be used for moving */
    private static void addMoveKnobPad(Context context, View inlineLayout, View popupAnchorView, PerspectiveView perspective) {
        // A new popup and set of views are created on every call, so nothing is shared between two
        // openings of the pad.
        OverflowPopup opm = new OverflowPopup(context);
        int padding = LocaleManager.dpToPx(context, 4);
        ColorStateList iconTint = LocaleManager.getIconTintColor(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);
        // Matching the editor's current width makes the pad span the dialog; if the editor has not
        // been laid out yet, getWidth() returns 0 and no minimum applies.
        layout.setMinimumWidth(inlineLayout.getWidth());
        // The same weighted params are reused for both grids, so the corner selector and the arrow
        // pad split the row equally on either side of the 4dp spacer.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

        GridLayout slayout = new GridLayout(context); // selector
        // Forcing left-to-right keeps each corner icon in the grid cell that matches its corner,
        // even under a right-to-left locale.
        slayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        layout.addView(slayout, lp);

        // Filled by the four blocks below before any click can occur; the selector listener relies
        // on every slot being non-null.
        ImageButton[] moveButtons = new ImageButton[4];
        View.OnClickListener selectListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works like a radio group: the clicked button is selected and the other three are
                // cleared. Its Integer tag is the knob index passed to the view.
                for(int i = 0; i < moveButtons.length; i++) {
                    if(v == moveButtons[i]) {
                        Object obj = v.getTag();
                        if( obj != null && obj instanceof Integer )
                            perspective.setMoveKnobIndex((Integer)obj);
                        moveButtons[i].setSelected(true);
                    } else {
                        moveButtons[i].setSelected(false);
                    }
                }
            }
        };

        // top left
        {
            ImageButton button = ViewUtils.newPlainCompatViewH(context);
            button.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_top_left, iconTint));
            // Tags run clockwise from top-left: 0 top-left, 1 top-right, 2 bottom-right, 3
            // bottom-left. This order is the knob index given to setMoveKnobIndex, so it is
            // independent of the grid cell a button sits in.
            button.setTag(0);
            button.setOnClickListener(selectListener);
            // Row 0, column 0 with column weight 1 and width 0, so the two columns share the grid
            // width equally instead of sizing to their icons.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(0),
                    GridLayout.spec(0,1,1f));
            params.width = 0;
            slayout.addView(button, params);
            moveButtons[0] = button;
        }

        // top right
        {
            ImageButton button = ViewUtils.newPlainCompatViewH(context);
            button.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_top_right, iconTint));
            button.setTag(1);
            button.setOnClickListener(selectListener);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(0),
                    GridLayout.spec(1,1, 1f));
            params.width = 0;
            slayout.addView(button, params);
            moveButtons[1] = button;
        }

        // bottom right
        {
            ImageButton button = ViewUtils.newPlainCompatViewH(context);
            button.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_bottom_right, iconTint));
            button.setTag(2);
            button.setOnClickListener(selectListener);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(1),
                    GridLayout.spec(1,1, 1f));
            params.width = 0;
            slayout.addView(button, params);
            moveButtons[2] = button;
        }

        // bottom left
        {
            ImageButton button = ViewUtils.newPlainCompatViewH(context);
            button.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_bottom_left, iconTint));
            button.setTag(3);
            button.setOnClickListener(selectListener);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(1),
                    GridLayout.spec(0,1,1f));
            params.width = 0;
            slayout.addView(button, params);
            moveButtons[3] = button;
        }

        // Preselects top-left to match setMoveKnobIndex(0), which is called just before the popup
        // is shown.
        moveButtons[0].setSelected(true);

        Space space = new Space(context); // separator
        int spacing = LocaleManager.dpToPx(context, 4);
        layout.addView(space, new LinearLayout.LayoutParams(spacing, 1));

        // Arrow pad in a cross shape: up in row 0 and down in row 1 of the middle column, while
        // left and right each span both rows in columns 0 and 2.
        ViewGroup mlayout = new GridLayout(context);
        mlayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        layout.addView(mlayout, lp);

        View.OnClickListener moveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int dx = 0;
                int dy = 0;
                Object obj = v.getTag();
                if(obj == null || !(obj instanceof Integer))
                    return;
                int id = (Integer)obj;
                // Tag to step: 0 gives dy -1 (up, since screen y grows downward), 1 gives dy +1, 2
                // gives dx -1 and 3 gives dx +1. Each click moves the selected knob by one unit on
                // one axis.
                switch(id) {
                    case 0: dy = -1; break;
                    case 1: dy = +1; break;
                    case 2: dx = -1; break;
                    case 3: dx = +1; break;
                }
                // A tag outside 0..3 leaves both deltas at zero, and moveKnob is not called.
                if(dx == 0 && dy == 0)
                    return;
                perspective.moveKnob(dx, dy);
            }
        };

        // move up
        {
            ImageButton button = ViewUtils.newPlainCompatViewH(context);
            button.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_arrow_up, iconTint));
            button.setTag(0);
            // Arrow buttons register moveListener through ViewUtils.setRepeatClickListener, unlike
            // the corner buttons, which use a plain click listener.
            ViewUtils.setRepeatClickListener(button, moveListener);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(0),
                    GridLayout.spec(1,1, 1f));
            params.width = 0;
            mlayout.addView(button, params);
        }

        // move down
        {
            ImageButton button = ViewUtils.newPlainCompatViewH(context);
            button.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_arrow_down, iconTint));
            button.setTag(1);
            ViewUtils.setRepeatClickListener(button, moveListener);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(1),
                    GridLayout.spec(1,1, 1f));
            params.width = 0;
            mlayout.addView(button, params);
        }

        // move left
        {
            ImageButton button = ViewUtils.newPlainCompatViewH(context);
            button.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_arrow_left, iconTint));
            button.setTag(2);
            ViewUtils.setRepeatClickListener(button, moveListener);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(0, 2, GridLayout.FILL),
                    GridLayout.spec(0,1,1f));
            params.width = 0;
            mlayout.addView(button, params);
        }

        // move right
        {
            ImageButton button = ViewUtils.newPlainCompatViewH(context);
            button.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_arrow_right, iconTint));
            button.setTag(3);
            ViewUtils.setRepeatClickListener(button, moveListener);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(0, 2, GridLayout.FILL),
                    GridLayout.spec(2,1,1f));
            params.width = 0;
            mlayout.addView(button, params);
        }

        opm.setContentView(layout);
        // Clearing the knob index when the popup closes leaves no knob selected for moving once
        // the pad is gone.
        opm.setDismissListener(new OverflowPopup.DismissListener() {
            @Override
            public void onDismiss(OverflowPopup item) {
                perspective.setMoveKnobIndex(-1);
            }
        });

        // Must agree with the preselected top-left button; otherwise the highlighted corner and
        // the knob that moves would differ until the user taps a corner.
        perspective.setMoveKnobIndex(0);
        opm.showDropDown(popupAnchorView, 2, 9, 0,0, false);
    }

    /** Show the perspective editor */
    public static void showPerspectiveEditor(Context context, PhotoItem photoItem, PhotoItem photoItemSource, BitmapHolder bitmapHolder, final ObjectChangeListener objectChangeListener) {
        MessageDialog messageDialog = new MessageDialog(context);
        { // adding to base layout
            LinearLayout inlineLayout = new LinearLayout(context);
            inlineLayout.setOrientation(LinearLayout.VERTICAL);
            final PerspectiveView perspective = new PerspectiveView(context);
            // Captures the perspective before any edit, so the restoreState in the dismiss
            // callback has a state to return to.
            photoItem.getPerspective().saveState();
            perspective.setObject(photoItem);
            perspective.setBackgroundBitmapHolder(bitmapHolder);
            // Weight 1 with MATCH_PARENT lets the perspective view take all height left over after
            // the button row.
            inlineLayout.addView(perspective, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            { // add bottom buttons
                LinearLayout buttonLayout = new LinearLayout(context);
                buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
                buttonLayout.setPadding(0,LocaleManager.dpToPx(context, 4),0,0);
                inlineLayout.addView(buttonLayout);

                int buttonWidth = LocaleManager.dpToPx(context, 60);
                { // show background image
                    ImageButton button = ViewUtils.newPlainCompatViewH(context);
                    button.setMinimumWidth(buttonWidth);
                    button.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_object_image));
                    // The toggle is persisted under a fixed settings key, so its last value
                    // (default false) is reused the next time the editor opens.
                    boolean showBackground = SettingsStore.getInstance().getBoolean("Perspective.ShowBackgroundImage", false);
                    button.setSelected(showBackground);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Flips the button's selected state and applies it to the view,
                            // redraws, and stores it, so the view, the button and the setting stay
                            // in step.
                            boolean isSelected = !v.isSelected();
                            v.setSelected(isSelected);
                            perspective.setShowBackgroundImage(isSelected);
                            perspective.postInvalidate();
                            SettingsStore.getInstance().putBoolean("Perspective.ShowBackgroundImage", isSelected);
                        }
                    });
                    // Applies the stored setting to the view once at build time; the click
                    // listener covers later changes.
                    perspective.setShowBackgroundImage(button.isSelected());
                    buttonLayout.addView(button);
                }
                { // adjust rectangle
                    ImageButton button = ViewUtils.newPlainCompatViewH(context);
                    button.setMinimumWidth(buttonWidth);
                    button.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_adjust_rect));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Anchored to the button row and sized from the editor's width; every
                            // tap builds and shows a fresh pad.
                            addMoveKnobPad(context, inlineLayout, buttonLayout ,perspective);
                        }
                    });
                    buttonLayout.addView(button);
                }
                // The weighted empty space pushes the preset and reset buttons to the end of the
                // row, away from the first two.
                buttonLayout.addView(new Space(context), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                { // load preset
                    ImageButton button = ViewUtils.newPlainCompatViewH(context);
                    button.setMinimumWidth(buttonWidth);
                    button.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_preset));
                    TooltipCompat.setTooltipText(button, LocaleManager.getString2(context, 631));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The current perspective is serialized under "data" so the preset
                            // dialog can save it as a new preset.
                            SettingsStore.FilterValues filterValues = new SettingsStore.FilterValues();
                            filterValues.putString("data", photoItem.getPerspective().serialize());
                            PresetDialog presetDialog = new PresetDialog(context, "Object.Text.Perspective");
                            presetDialog.showPresetDialog(new PresetDialog.PresetSelectListener() {
                                @Override
                                public void onPresetSelected(SettingsStore.FilterValues filterValues) {
                                    // A preset without "data" yields an empty string, which is
                                    // passed to deserialize as is. The view is redrawn because the
                                    // perspective changed underneath it.
                                    String data = filterValues.getString("data", "");
                                    photoItem.getPerspective().deserialize(data);
                                    perspective.postInvalidate();
                                }
                            }, filterValues);
                        }
                    });
                    buttonLayout.addView(button);
                }
                { // reset
                    ImageButton button = ViewUtils.newPlainCompatViewH(context);
                    button.setMinimumWidth(buttonWidth);
                    button.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_reset));
                    TooltipCompat.setTooltipText(button, LocaleManager.getString2(context, 53));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reset runs only from the confirm callback, so cancelling the prompt
                            // leaves the perspective unchanged.
                            AlertDialogs.showConfirmDialog(context,
                                    LocaleManager.getString2(context,54),
                                    LocaleManager.getString2(context,53),
                                    LocaleManager.getString2(context,47),
                                    null,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            photoItem.getPerspective().reset();
                                            perspective.postInvalidate();
                                        }
                                    }, "Reset.Object.Perspective");
                        }
                    });
                    buttonLayout.addView(button);
                }
            }
            // Button index 1 is cancel and index 0 is OK, as handled in the listener below.
            messageDialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
            messageDialog.setButtonLabel(0, LocaleManager.getString2(context, 49));
            messageDialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog m, int button) {
                    if(button == 1) { // cancel
                        m.dismiss3();
                    } else if(button == 0) { // ok
                        // Saving before dismissal matters because the dismiss callback restores
                        // the saved state; without this call, OK would throw away the edits just
                        // like cancel.
                        photoItem.getPerspective().saveState();
                        // photoItemSource may be null; when given, it receives a copy of the
                        // accepted perspective.
                        if(photoItemSource != null)
                            photoItemSource.getPerspective().copyFrom(photoItem.getPerspective());
                        m.dismiss3();
                    }
                }
            });
            messageDialog.setCustomView(inlineLayout);
            messageDialog.setDismissCallback(new MessageDialog.DismissCallback() {
                @Override
                public void onDialogDismissed(MessageDialog m) {
                    // Detaches the item and bitmap holder from the view so the closed dialog no
                    // longer refers to them.
                    perspective.setObject(null);
                    perspective.setBackgroundBitmapHolder(null);
                    // Runs on every dismissal; after cancel this brings back the state captured at
                    // opening, and after OK the state saved by that button.
                    photoItem.getPerspective().restoreState();
                    // Any exception from the listener, including a null listener, is caught and
                    // printed, so dismissal still completes.
                    try {
                        objectChangeListener.onObjectChanged(photoItem);
                    } catch(Throwable ignored) {
                        ignored.printStackTrace();
                    }
                }
            });
        }
        messageDialog.setLandscapeSize(100, 100);
        messageDialog.show();
    }
}
