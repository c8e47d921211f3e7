/*
 * Builds the bottom-panel controls for the photo view's clone tool and keeps them in step with the
 * view's clone state. The constructor calls buildControls. That method creates the buttons, stacks
 * a hidden top bar above a CellGrid strip, and registers this panel for tool events 1, 4, 5 and
 * 15. onEvent restores saved brush and source options from SettingsStore on event 1 and forwards
 * zoom on event 5; events 1, 4 and 15 then end in refreshButtons, which updates the icons and the
 * undo/redo state. onLayoutChanged uses the screen width to decide whether the three mode buttons
 * sit in the strip or in the top bar.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.guru.rummy.R;

import app.activity.imageoptions.CellGrid;
import app.editor.ToolEvent;
import base.settings.SettingsStore;
import app.storage.DisplayUtil;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

import java.util.ArrayList;

public class CloneToolPanel extends BaseEditPanel {
    private LinearLayout topBar, panelLayout;
    private ImageButton modeButton, styleButton, optionButton, undoButton, redoButton;
    private CellGrid optionStrip;
    private LinearLayout.LayoutParams buttonParams;
    /**
     * Clone mode values, matched by position to modeIcons and modeButtons: index 0 sends mode 3
     * with the move icon, index 1 sends mode 1 with the brush icon, and index 2 sends mode 2 with
     * the eraser icon. refreshButtons relies on this order when it maps a mode back to an index.
     */
    private int[] modeValues = {3, 1, 2};
    private int[] modeIcons = {R.drawable.ic_move, R.drawable.ic_brush, R.drawable.ic_eraser};
    private ImageButton[] modeButtons = new ImageButton[3];

    /**
     * Starts at -1, which matches none of the states 0, 1 or 2, so the first onLayoutChanged call
     * always fills the option strip.
     */
    private int layoutState = -1;

    public CloneToolPanel(PhotoEditLayout parent) {
        super(parent);
        buildControls(getContext());
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden bar takes no space in the vertical
     * panelLayout.
     */
    private void setTopBarVisible(boolean v) {
        if (v) topBar.setVisibility(View.VISIBLE);
        else topBar.setVisibility(View.GONE);
    }

    /**
     * Builds a popup of three checkboxes and a hint line. Nothing is applied while the popup is
     * open: the dismiss listener pushes all three choices to the photo view at once.
     */
    private void showOptionsPopup() {
        Context context = getContext();
        OverflowPopup overflowPopup = new OverflowPopup(context);
        int pad = LocaleManager.dpToPx(context, 8);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp;
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        CheckBox fixedCheckBox = ViewUtils.newStartCenteredView(context);
        fixedCheckBox.setText(LocaleManager.getString2(context, 563));
        // Each checkbox is seeded from the photo view's live value, not from SettingsStore.
        fixedCheckBox.setChecked(getPhotoView().getCloneSourceFixed());
        layout.addView(fixedCheckBox, lp);

        TextView hintText = ViewUtils.newStartAlignedTextView(context);
        hintText.setText(LocaleManager.getString2(context, 564));
        hintText.setSingleLine(false);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 32dp start margin indents the hint under the fixed-source checkbox that enables it.
        lp2.setMarginStart(LocaleManager.dpToPx(context, 32));
        layout.addView(hintText, lp2);

        CheckBox returnCheckBox = ViewUtils.newStartCenteredView(context);
        returnCheckBox.setText(LocaleManager.getString2(context, 565));
        returnCheckBox.setChecked(getPhotoView().getCloneSourceReturnEnabled());
        layout.addView(returnCheckBox, lp);

        // A fixed source and returning the source exclude each other
        hintText.setEnabled(fixedCheckBox.isChecked());
        returnCheckBox.setEnabled(!fixedCheckBox.isChecked());
        fixedCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean enable = fixedCheckBox.isChecked();
                returnCheckBox.setEnabled(!enable);
                hintText.setEnabled(enable);
            }
        });

        CheckBox lockCheckBox = ViewUtils.newStartCenteredView(context);
        lockCheckBox.setText(LocaleManager.getString2(context, 566));
        lockCheckBox.setChecked(getPhotoView().getCloneSourceLock());
        layout.addView(lockCheckBox, lp);

        overflowPopup.setDismissListener(new OverflowPopup.DismissListener() {
            @Override
            public void onDismiss(OverflowPopup popup) {
                boolean fixed = fixedCheckBox.isChecked();
                boolean enable = returnCheckBox.isChecked();
                getPhotoView().setCloneSourceFixed(fixed);
                getPhotoView().setCloneSourceReturnEnabled(enable);
                // The lock is applied to the view but never written to SettingsStore, so
                // onEvent does not restore it.
                getPhotoView().setCloneSourceLock(lockCheckBox.isChecked());

                // These keys must match the reads in onEvent exactly; they have no dot, unlike
                // the brush keys.
                SettingsStore.getInstance().putBoolean(getPageKey() + "SourceFixed", fixed);
                SettingsStore.getInstance().putBoolean(getPageKey() + "SourceReturn", enable);
            }
        });
        overflowPopup.setContentView(layout);
        if (isHostReady()) overflowPopup.showAbove(optionButton);
        else overflowPopup.showAbove(optionButton);
    }

    /**
     * Used only by the mode button; the back button in the top bar can only hide the bar, through
     * setTopBarVisible.
     */
    private void toggleTopBar() {
        if (topBar.getVisibility() == View.VISIBLE)
            topBar.setVisibility(View.GONE);
        else
            topBar.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the view's clone mode to an index into modeIcons: 1 gives 1, 2 gives 2, and any other
     * value, including 3, gives 0 (move). For example, mode 2 puts the eraser icon on modeButton
     * and selects only modeButtons[2].
     */
    private void refreshButtons() {
        int mode = getPhotoView().getCloneMode();
        int index = 0;
        if (mode == 1)
            index = 1;
        else if (mode == 2)
            index = 2;

        modeButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(getContext(), modeIcons[index]));
        for (int i = 0; i < modeButtons.length; i++) {
            modeButtons[i].setSelected((i == index));
        }

        // The undo count drives both the undo button and the panel's right button, so the right
        // button stays disabled until at least one clone step can be undone.
        int n = getPhotoView().getCloneUndoCount();
        undoButton.setEnabled(n > 0);
        redoButton.setEnabled((getPhotoView().getCloneRedoCount() > 0));
        setRightButtonEnabled((n > 0));
    }

    @Override
    public void onLayoutChanged(boolean isShow) {
        super.onLayoutChanged(isShow);

        // 0: narrow screen, mode buttons go to the top bar; 1: wide screen; 2: not shown
        int s;
        // For example, a 400dp-wide screen gives state 0 and a 600dp-wide one gives state 1;
        // hiding the panel always gives 2.
        if (isShow) s = (DisplayUtil.getScreenWidthDp(getContext()) < 480) ? 0 : 1;
        else s = 2;
        // The strip is rebuilt only when the state changes, so repeated calls with the same width
        // and visibility only re-run arrangeCells.
        if (layoutState != s) {
            layoutState = s;

            ArrayList<View> viewList = new ArrayList<View>();
            if (layoutState == 0) {
                // Each mode button is detached from its current parent and inserted at index 0, 1
                // and 2 of the top bar, ahead of the back button and the spacer. In this state the
                // strip shows modeButton in their place, and that button opens the top bar.
                int i = 0;
                for (ImageButton img : modeButtons) {
                    View iv = ViewUtils.detachFromParent(img);
                    topBar.addView(iv, i, buttonParams);
                    ++i;
                }
                viewList.add(modeButton);
                viewList.add(styleButton);
                viewList.add(optionButton);
                viewList.add(undoButton);
                viewList.add(redoButton);
            } else if (layoutState == 1) {
                for (ImageButton img : modeButtons) viewList.add(img);
                viewList.add(styleButton);
                viewList.add(optionButton);
                viewList.add(undoButton);
                viewList.add(redoButton);
            } else {
                for (ImageButton img : modeButtons) viewList.add(img);
                viewList.add(styleButton);
                viewList.add(undoButton);
                viewList.add(redoButton);
                viewList.add(optionButton);
            }
            optionStrip.setViewList(viewList);
            // Any change of state closes the top bar, so it never stays open after its contents
            // were rearranged.
            setTopBarVisible(false);
        }

        // Runs on every call, even when the view list did not change.
        optionStrip.arrangeCells(isShow);
    }

    @Override
    public boolean canEdit() {
        // Editing is allowed only while isActionReady reports false.
        return !isActionReady();
    }

    /**
     * Clears the horizontal padding and keeps the vertical padding that newPlainCompatViewH set.
     */
    private ImageButton createToolButton(Context context, int icon, ColorStateList csl) {
        ImageButton imageButton = ViewUtils.newPlainCompatViewH(context);
        imageButton.setImageDrawable(LocaleManager.getTintedDrawable(context, icon, csl));
        imageButton.setPadding(0, imageButton.getPaddingTop(), 0, imageButton.getPaddingBottom());

        return imageButton;
    }

    private void buildControls(final Context context) {
        // The action button calls loadPhoto with null; the cast gives that null the type String
        // for overload resolution.
        setActionParams(R.drawable.ic_menu_apply, LocaleManager.getString2(context, 49), new Runnable() {
            @Override
            public void run() {
                loadPhoto((String) null);
            }
        });

        ColorStateList csl = LocaleManager.getIconTintColor(context);

        topBar = new LinearLayout(context);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton buttonBack = ViewUtils.newPlainCompatViewH(context);
        buttonBack.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_close, csl));

        // This one weighted params object is shared by every top-bar child, including the mode
        // buttons moved in later, so each child gets an equal share of the width.
        buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTopBarVisible(false);
            }
        });
        topBar.addView(buttonBack, buttonParams);
        // The Space also takes a weighted slot, leaving an empty cell after the back button.
        topBar.addView(new Space(context), buttonParams);

        // Created with icon 0; its real icon is set later by refreshButtons from the current mode.
        modeButton = createToolButton(context, 0, csl);
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTopBar();
            }
        });

        for (int i = 0; i < modeValues.length; i++) {
            modeButtons[i] = createToolButton(context, modeIcons[i], csl);
            // Copied to a final local so each listener keeps its own index; a click sets
            // modeValues[index] and then refreshes the icons and the selection.
            final int index = i;
            modeButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPhotoView().setCloneMode(modeValues[index]);
                    refreshButtons();
                }
            });
        }

        styleButton = createToolButton(context, R.drawable.ic_style, csl);
        styleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives two settings objects, brush first and eraser second; the
                // eraser entry has no opacity, so -1 is passed there.
                final BrushDialog.BrushSettings brushSettings = new BrushDialog.BrushSettings(getPhotoView().getCloneBrushSize(),
                        getPhotoView().getCloneBrushHardness(), getPhotoView().getCloneBrushAlpha(), 141);
                final BrushDialog.BrushSettings eraserSettings = new BrushDialog.BrushSettings(getPhotoView().getCloneEraserSize(),
                        getPhotoView().getCloneEraserHardness(), -1, 143);
                // The dialog opens on the eraser entry only in mode 2; modes 1 and 3 open on the
                // brush entry.
                int index = (getPhotoView().getCloneMode() == 2) ? 1 : 0;

                new BrushDialog(context, getPhotoView().getScale(), new BrushDialog.BrushSettings[]{brushSettings, eraserSettings},
                        index, null, new BrushDialog.OnHandleSelectedListener() {
                    @Override
                    public void onHandleSelected(int selected) {
                        // Whatever the selected value is, all five values from both objects are
                        // copied back to the photo view and stored under dotted keys such as
                        // "Clone.BrushSize", which onEvent reads on event 1.
                        getPhotoView().setCloneBrushSize(brushSettings.size);
                        SettingsStore.getInstance().putInt(getPageKey() + ".BrushSize", brushSettings.size);
                        getPhotoView().setCloneEraserSize(eraserSettings.size);
                        SettingsStore.getInstance().putInt( getPageKey() + ".EraserSize", eraserSettings.size);
                        getPhotoView().setCloneBrushHardness(brushSettings.hardness);
                        SettingsStore.getInstance().putInt(getPageKey() + ".BrushHardness", brushSettings.hardness);
                        getPhotoView().setCloneEraserHardness(eraserSettings.hardness);
                        SettingsStore.getInstance().putInt(getPageKey() + ".EraserHardness", eraserSettings.hardness);
                        getPhotoView().setCloneBrushAlpha(brushSettings.opacity);
                        SettingsStore.getInstance().putInt(getPageKey() + ".BrushAlpha", brushSettings.opacity);

                        // Requests a redraw of the photo view so the new brush values take effect
                        // on screen.
                        getPhotoView().postInvalidate();
                    }
                });
            }
        });

        optionButton = createToolButton(context, R.drawable.ic_option, csl);
        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsPopup();
            }
        });

        undoButton = createToolButton(context, R.drawable.ic_undo, csl);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo runs through LoadingDialog.runWithDelay. Button states are not refreshed
                // here; only refreshButtons does that, and onEvent calls it for event types 1, 4
                // and 15.
                new LoadingDialog(context).runWithDelay(new Runnable() {
                    @Override
                    public void run() {
                        getPhotoView().undoClone();
                    }
                });
            }
        });

        redoButton = createToolButton(context, R.drawable.ic_redo, csl);
        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LoadingDialog(context).runWithDelay(new Runnable() {
                    @Override
                    public void run() {
                        getPhotoView().redoClone();
                    }
                });
            }
        });

        // The strip starts with no cells; onLayoutChanged fills it through setViewList.
        optionStrip = new CellGrid(context, new View[]{}, 1, 2);
        panelLayout = new LinearLayout(context);
        panelLayout.setOrientation(LinearLayout.VERTICAL);
        getBottomLayout().addView(panelLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        panelLayout.addView(topBar);

        panelLayout.addView(optionStrip);
        // The top bar starts hidden and is opened only by the mode button.
        setTopBarVisible(false);

        // The registered types must match the cases handled in onEvent.
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 1, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 4, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 5, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 15, this);
    }

    @Override
    public void onEvent(ToolEvent toolEvent) {
        super.onEvent(toolEvent);
        switch (toolEvent.type) {
            // Page start: saved values are read with defaults and pushed to the photo view, and
            // the mode is reset to 1 (brush) on every start, whatever mode was used last.
            case 1: {
                setActionState(true, true);

                setPageTitles(LocaleManager.getString2(getContext(), 562), getPhotoView().getImageInfo().getName());

                int defaultSize = LocaleManager.dpToPx(getContext(), 40);
                int brushSize = SettingsStore.getInstance().getInt(getPageKey() + ".BrushSize", defaultSize);
                int brushHardness = SettingsStore.getInstance().getInt(getPageKey() + ".BrushHardness", 100);
                int brushAlpha = SettingsStore.getInstance().getInt(getPageKey() + ".BrushAlpha", 255);
                // Eraser size and hardness fall back to the brush values when none were saved, so
                // on a first visit both tools get the 40dp size and hardness 100.
                int eraserSize = SettingsStore.getInstance().getInt(getPageKey() + ".EraserSize", brushSize);
                int eraserHardness = SettingsStore.getInstance().getInt(getPageKey() + ".EraserHardness", brushHardness);
                boolean sourceFixed =  SettingsStore.getInstance().getBoolean(getPageKey() + "SourceFixed", false);
                boolean sourceReturn = SettingsStore.getInstance().getBoolean(getPageKey() + "SourceReturn", false);
                getPhotoView().setCloneBrushSize(brushSize);
                getPhotoView().setCloneBrushHardness(brushHardness);
                getPhotoView().setCloneBrushAlpha(brushAlpha);
                getPhotoView().setCloneEraserSize(eraserSize);
                getPhotoView().setCloneEraserHardness(eraserHardness);
                getPhotoView().setCloneMode(1);
                getPhotoView().setCloneSourceFixed(sourceFixed);
                getPhotoView().setCloneSourceReturnEnabled(sourceReturn);

                setTopBarVisible(false);
            }
            break;

            // These types do nothing here except fall through to refreshButtons below.
            case 4:
            case 15:
                break;
            case 5: {
                // Type 5 returns early, so refreshButtons does not run after setZoom.
                setZoom(toolEvent.value);
            }
            return;
            default:
                return;
        }

        // Reached only for types 1, 4 and 15.
        refreshButtons();
    }

    @Override
    public String getPageKey() {
        // Prefix for every SettingsStore key and for the event-listener registration, giving keys
        // such as "Clone.BrushSize" and "CloneSourceFixed".
        return "Clone";
    }

    @Override
    public int getLayoutId() {
        // Passed together with the page key to each addEventListener call in buildControls.
        return 32;
    }
}
