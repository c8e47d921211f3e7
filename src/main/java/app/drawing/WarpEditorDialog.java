/*
 * Builds and shows a modal editor for the warp of a text element, with a TextEditorView preview
 * above a two-page pager. Page 0 holds WarpOptionsPanel and page 1 holds WarpControlPanel. Both
 * panels write straight into the preview's warp and call postInvalidate, and each one's refresh
 * reads the warp back into its icons and selections. Tab buttons switch pages, and a page-change
 * listener stores the visible page as the warp's page mode and moves the tab highlight. The edited
 * warp reaches the text element only when dialog button 0 is pressed, which copies it over with
 * copyFrom and notifies the listener.
 */
package app.drawing;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;

import com.guru.rummy.R;

import java.util.List;

import app.activity.imageoptions.AlertDialogs;
import app.storage.DisplayUtil;
import lib.ui.widget.LPageLayout;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

public class WarpEditorDialog {
    /**
     * Lays out the preview on top, then a tab row with two page tabs plus preset and reset icon
     * buttons, then the pager holding both panels; all wiring is done before the dialog is shown.
     */
    public static void showWarpDialog(Context context, TextElement textElement, ObjectChangeListener listener) {
        // Vertical text cannot be warped here: an error dialog is shown and nothing else is built.
        if (textElement.isVertical()) {
            ErrorDialog.show(context, 594, null, null);
            return;
        }

        MessageDialog messageDialog = new MessageDialog(context);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        TextEditorView textEditorView = new TextEditorView(context);
        textEditorView.setTextObject(textElement);
        // Weight 1 gives the preview all height left over after the tab row and the pager.
        contentLayout.addView(textEditorView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

        int pad = LocaleManager.dpToPx(context, 8);
        int minWidth = LocaleManager.dpToPx(context, 42);

        LinearLayout tabEx = new LinearLayout(context);
        tabEx.setOrientation(LinearLayout.HORIZONTAL);
        tabEx.setPadding(pad, 0, pad, pad);
        contentLayout.addView(tabEx);

        // The two tabs split the row's spare width equally through weight 1, while the icon
        // buttons wrap their content at a 42dp minimum width.
        LinearLayout.LayoutParams tabExButtonLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        LinearLayout.LayoutParams buttonLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        Button firstTab = ViewUtils.newCompatFrameView(context);
        firstTab.setSingleLine(true);
        firstTab.setText(LocaleManager.getString2(context, 591));
        tabEx.addView(firstTab, tabExButtonLP);

        Button secondTab = ViewUtils.newCompatFrameView(context);
        secondTab.setSingleLine(true);
        secondTab.setText(LocaleManager.getString2(context, 570));
        tabEx.addView(secondTab, tabExButtonLP);

        ImageButton presetButton = ViewUtils.newPlainCompatViewH(context);
        presetButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_preset));
        presetButton.setMinimumWidth(minWidth);
        androidx.appcompat.widget.TooltipCompat.setTooltipText(presetButton, LocaleManager.getString2(context, 631));
        tabEx.addView(presetButton, buttonLP);

        ImageButton resetButton = ViewUtils.newPlainCompatViewH(context);
        resetButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_reset));
        resetButton.setMinimumWidth(minWidth);
        androidx.appcompat.widget.TooltipCompat.setTooltipText(resetButton, LocaleManager.getString2(context, 53));
        tabEx.addView(resetButton, buttonLP);

        // Page index follows the order of addView below: 0 is WarpOptionsPanel and 1 is
        // WarpControlPanel, the indexes the tabs and the page mode use.
        LPageLayout pageLayout = new LPageLayout(context);
        LinearLayout.LayoutParams pageLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pageLP.leftMargin = pad;
        pageLP.rightMargin = pad;
        contentLayout.addView(pageLayout, pageLP);

        FrameLayout.LayoutParams viewLP = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        WarpOptionsPanel warpPanel = new WarpOptionsPanel(context, textEditorView);
        pageLayout.addView(warpPanel, viewLP);

        WarpControlPanel warpControlPanel = new WarpControlPanel(context, textEditorView);
        pageLayout.addView(warpControlPanel, viewLP);
        // These handlers only switch the page; they never set the tabs' selected state, which the
        // page-change listener handles.
        firstTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageLayout.setCurrentItem(0, false);
            }
        });
        secondTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageLayout.setCurrentItem(1, false);
            }
        });
        // The opening page follows the stored page mode: 1 opens the control page and any other
        // value the options page. The page-change listener is not yet attached at this point, so
        // both tab highlights are set by hand.
        int pageMode = textElement.getWarp().getPageMode();
        if (pageMode == 1) {
            firstTab.setSelected(false);
            secondTab.setSelected(true);
            pageLayout.setCurrentItem(1, false);
        } else {
            firstTab.setSelected(true);
            secondTab.setSelected(false);
            pageLayout.setCurrentItem(0, false);
        }
        // The preset button is given the editor, pager and both panels so that a chosen preset can
        // update all of them.
        SaveWarpClickListener saveWarpClickListener = new SaveWarpClickListener(textEditorView, context, pageLayout, warpPanel, warpControlPanel);
        presetButton.setOnClickListener(saveWarpClickListener);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset asks for confirmation first; on confirm the preview's warp is reset, and
                // both panels refresh so their icons, preset selection and enabled buttons match
                // the reset values.
                AlertDialogs.showConfirmDialog(context,
                        LocaleManager.getString2(context, 54),
                        LocaleManager.getString2(context, 53),
                        LocaleManager.getString2(context, 47),
                        null,
                        new Runnable() {
                            @Override
                            public void run() {
                                textEditorView.resetWarp();
                                warpPanel.refresh();
                                warpControlPanel.refresh();
                            }
                        }, "Reset.Object.Text.Warp");
            }
        });
        // Keeps page mode and tab highlight in step with the visible page; any position other than
        // 0 is stored as page mode 1.
        pageLayout.addOnPageChangeListener(new LPageLayout.PageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    textEditorView.getWarp().setPageMode(0);
                    textEditorView.postInvalidate();
                    firstTab.setSelected(true);
                    secondTab.setSelected(false);
                } else {
                    textEditorView.getWarp().setPageMode(1);
                    textEditorView.postInvalidate();
                    firstTab.setSelected(false);
                    secondTab.setSelected(true);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        messageDialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
        messageDialog.setButtonLabel(0, LocaleManager.getString2(context, 49));
        // Button 1 dismisses without applying; button 0 applies the edits. Any other id does
        // nothing.
        messageDialog.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog messageDialog, int which) {
                // Dismissing alone discards the edits, because they live only in the preview's
                // warp and the text element keeps its own.
                if (which == 1) {
                    messageDialog.dismiss3();
                } else if (which == 0) {
                    // The dialog is dismissed first, then the edited warp is copied into the text
                    // element and the listener is notified. A Throwable from the listener is only
                    // printed, so it cannot escape the click handler.
                    messageDialog.dismiss3();
                    textElement.getWarp().copyFrom(textEditorView.getWarp());
                    try {
                        listener.onObjectChanged(textElement);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            }
        });
        messageDialog.setCustomView(contentLayout);
        messageDialog.setPaddingMode(0);
        messageDialog.setLandscapeSize(100, 100);
        messageDialog.show();
    }

    /**
     * Page 1 of the pager, holding preset shapes, three adjustment sliders, a warp-type menu,
     * horizontal mirroring and rotation direction. Every control writes straight into the
     * preview's warp and redraws it. refresh reads the warp back to set the preset highlight, the
     * icons and which adjustment buttons are enabled.
     */
    static class WarpControlPanel extends LinearLayout {
        private final TextEditorView warpView;
        /**
         * Presets come from ShapeFactory. The constructor reads indexes 0 to 3 without a size
         * check, so the list must hold at least four entries.
         */
        private final List<ShapeFactory.Preset> presets;
        /**
         * Inline buttons for presets 0 to 3, at the same indexes as in presets.
         */
        private final ImageButton[] presetButtons;
        /**
         * Opens the popup for presets from index 4 on; it is shown selected when the current
         * preset is one of those.
         */
        private final ImageButton moreButton;
        private final ImageButton warpTypeButton;
        private final ImageButton directionButton;
        /**
         * The first and third adjust buttons are enabled or disabled by refresh according to the
         * warp type; the second is always left enabled.
         */
        private final Button firstAdjustButton;
        private final Button secondAdjustButton;
        private final Button thirdAdjustButton;
        private final ImageButton rotationButton;

        public WarpControlPanel(final Context context, TextEditorView warpView) {
            super(context);
            setOrientation(VERTICAL);
            this.warpView = warpView;
            LinearLayout presetLayout = new LinearLayout(context);
            presetLayout.setOrientation(HORIZONTAL);
            addView(presetLayout);
            LinearLayout.LayoutParams presetLP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            // One tint is shared by the preset drawables, the more icon and the direction and
            // rotation icons, so this page differs from the theme-tinted icons on page 0.
            final ColorStateList tintColor = LocaleManager.getIconTintColor(context);
            ShapeFactory shapeFactory = ShapeFactory.getInstance(context);
            presets = shapeFactory.getPresets(context);
            // Exactly four inline slots; a fifth slot in the same row holds the more button.
            presetButtons = new ImageButton[4];
            // The first four presets are shown inline, the rest behind the "more" button
            for (int i = 0; i < 4; i++) {
                ShapeFactory.Preset preset = presets.get(i);
                final String presetName = preset.name;
                ImageButton button = ViewUtils.newPlainCompatViewH(context);
                Drawable coloredDrawable = LocaleManager.applyTint(preset.getDrawable(context), tintColor);
                button.setImageDrawable(coloredDrawable);
                // The highlight is moved before the warp changes. No check skips an already
                // selected preset here, unlike the popup.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updatePresetSelection(presetName);
                        warpView.getWarp().setPresetName(presetName);
                        warpView.postInvalidate();
                    }
                });
                presetLayout.addView(button, presetLP);
                presetButtons[i] = button;

            }
            moreButton = ViewUtils.newPlainCompatViewH(context);
            moreButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_more, tintColor));
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMorePresets();
                }
            });
            presetLayout.addView(moreButton, presetLP);

            LinearLayout adjustLayout = new LinearLayout(context);
            adjustLayout.setOrientation(HORIZONTAL);
            addView(adjustLayout);

            // Each adjust button opens a slider for one of the warp's three values, with index 0,
            // 1 or 2. adjustLayout is passed as the anchor, so the popup opens above that row and
            // is at least as wide as it.
            firstAdjustButton = ViewUtils.newCompatFrameView(context);
            firstAdjustButton.setText(LocaleManager.getString2(context, 161));
            firstAdjustButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAdjustSlider(context, adjustLayout, 0);
                }
            });
            adjustLayout.addView(firstAdjustButton, presetLP);

            secondAdjustButton = ViewUtils.newCompatFrameView(context);
            secondAdjustButton.setText(LocaleManager.getString2(context, 162));
            secondAdjustButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAdjustSlider(context, adjustLayout, 1);
                }
            });
            adjustLayout.addView(secondAdjustButton, presetLP);

            thirdAdjustButton = ViewUtils.newCompatFrameView(context);
            thirdAdjustButton.setText(LocaleManager.getString2(context, 163));
            thirdAdjustButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAdjustSlider(context, adjustLayout, 2);
                }
            });
            adjustLayout.addView(thirdAdjustButton, presetLP);

            LinearLayout miscLayout = new LinearLayout(context);
            miscLayout.setOrientation(HORIZONTAL);
            addView(miscLayout);

            // The icon for this button is set later by refresh at the end of the constructor, not
            // here.
            warpTypeButton = ViewUtils.newPlainCompatViewH(context);
            warpTypeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showWarpTypeMenu();
                }
            });
            miscLayout.addView(warpTypeButton, presetLP);

            directionButton = ViewUtils.newPlainCompatViewH(context);
            directionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The new state is the negation of the warp's current horizontal mirror. The
                    // icon shows ltr when mirrored and rtl otherwise, the same mapping refresh
                    // uses, so the button always matches the warp.
                    boolean isMirrored = !WarpControlPanel.this.warpView.getWarp().isMirroredX();
                    directionButton.setImageDrawable(LocaleManager.getTintedDrawable(context,
                            isMirrored ? R.drawable.ic_ltr : R.drawable.ic_rtl,
                            tintColor));
                    WarpControlPanel.this.warpView.getWarp().setMirroredX(isMirrored);
                    WarpControlPanel.this.warpView.postInvalidate();
                }
            });
            miscLayout.addView(directionButton, presetLP);

            rotationButton = ViewUtils.newPlainCompatViewH(context);
            rotationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips clockwise rotation the same way: the cw icon is shown when rotated
                    // clockwise and the ccw icon otherwise, as in refresh.
                    boolean isRotatedCw = !WarpControlPanel.this.warpView.getWarp().isRotatedCw();
                    rotationButton.setImageDrawable(LocaleManager.getTintedDrawable(context,
                            isRotatedCw ? R.drawable.ic_cw : R.drawable.ic_ccw,
                            tintColor));
                    WarpControlPanel.this.warpView.getWarp().setRotatedCw(isRotatedCw);
                    WarpControlPanel.this.warpView.postInvalidate();
                }
            });
            miscLayout.addView(rotationButton, presetLP);
            // refresh runs last, once every button exists, so it can set the icons, the preset
            // highlight and the enabled state from the warp.
            refresh();
        }

        /**
         * Lists the presets from index 4 onward in a scrollable popup below the more button, with
         * the current preset marked selected.
         */
        private void showMorePresets() {
            final Context context = getContext();
            final OverflowPopup overflowPopup = new OverflowPopup(context);
            LinearLayout popupLayout = new LinearLayout(context);
            popupLayout.setOrientation(LinearLayout.VERTICAL);
            // Buttons are 70dp wide on density classes below 2 and 80dp on higher classes.
            int buttonSize = LocaleManager.dpToPx(context,
                    DisplayUtil.getDensityClass(context) < 2 ?
                            70 : 80);
            ColorStateList tintColor = LocaleManager.getIconTintColor(context);
            String presetName = warpView.getWarp().getPresetName();
            LinearLayout currentRow = null;
            final int presetCount = presets.size();
            // Remaining presets, four per row
            for (int j = 0, i = 4; i < presetCount; i++, j++) {
                if (currentRow == null || (j % 4) == 0) {
                    currentRow = new LinearLayout(context);
                    currentRow.setOrientation(LinearLayout.HORIZONTAL);
                    popupLayout.addView(currentRow);
                }
                ShapeFactory.Preset preset = presets.get(i);
                final String name = preset.name;
                // isSelected is captured when the popup is built. Tapping the preset that is
                // already current therefore only closes the popup.
                boolean isSelected = name.equals(presetName);
                ImageButton button = ViewUtils.newPlainCompatViewH(context);
                Drawable coloredDrawable = LocaleManager.applyTint(preset.getDrawable(context), tintColor);
                button.setImageDrawable(coloredDrawable);
                button.setMinimumWidth(buttonSize);
                button.setSelected(isSelected);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        overflowPopup.dismissPopup();
                        if (!isSelected) {
                            updatePresetSelection(name);
                            warpView.getWarp().setPresetName(name);
                            warpView.postInvalidate();
                        }
                    }
                });
                currentRow.addView(button);
            }
            ScrollView scrollView = new ScrollView(context);
            scrollView.setScrollbarFadingEnabled(false);
            scrollView.addView(popupLayout);
            overflowPopup.setContentView(scrollView);
            overflowPopup.showBelow(moreButton);
        }

        /**
         * Offers three warp types in the order tilt, warp, vertical, with ids 1, 2 and 0. Picking
         * one stores the id through setWarpType, redraws the preview and refreshes this panel, so
         * the type icon and the enabled adjust buttons follow the change.
         */
        private void showWarpTypeMenu() {
            Context context = getContext();
            OverflowPopup overflowPopup = new OverflowPopup(context);
            OverflowPopup.MenuItem2[] menuItems = new OverflowPopup.MenuItem2[3];
            String tiltLabel = LocaleManager.getString2(context, 593);
            Drawable tiltIcon = LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_warp_tilt);
            LocaleManager.setIntrinsicBounds(tiltIcon);
            menuItems[0] = new OverflowPopup.MenuItem2(1, tiltLabel, tiltIcon);
            String warpLabel = LocaleManager.getString2(context, 590);
            Drawable warpIcon = LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_warp_warp);
            LocaleManager.setIntrinsicBounds(warpIcon);
            menuItems[1] = new OverflowPopup.MenuItem2(2, warpLabel, warpIcon);
            String verticalLabel = LocaleManager.getString2(context, 592);
            Drawable verticalIcon = LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_warp_vertical);
            LocaleManager.setIntrinsicBounds(verticalIcon);
            menuItems[2] = new OverflowPopup.MenuItem2(0, verticalLabel, verticalIcon);
            // The item whose id equals the warp's current type is marked selected.
            OverflowPopup.setItemSelected(menuItems, warpView.getWarp().getWarpType(), true);
            overflowPopup.showList(menuItems, new OverflowPopup.ItemClickListener() {
                @Override
                public void onItemClick(OverflowPopup overflowPopup, int id) {
                    warpView.getWarp().setWarpType(id);
                    warpView.postInvalidate();
                    refresh();
                }
            });
            overflowPopup.showBelow(this.warpTypeButton);
        }

        /**
         * Finds the named preset by linear search, and the first match wins if names repeat; the
         * index stays -1 when none matches. An index of 0 to 3 highlights that inline button, 4 or
         * more highlights only the more button, and -1 clears all five. Example: index 6 clears
         * the four inline buttons and selects more.
         */
        private void updatePresetSelection(String presetName) {
            final int numPresets = presets.size();
            int presetIndex = -1;
            for (int i = 0; i < numPresets; i++) {
                if (presets.get(i).name.equals(presetName)) {
                    presetIndex = i;
                    break;
                }
            }
            for (int i = 0; i < 4; i++) {
                presetButtons[i].setSelected(i == presetIndex);
            }
            moreButton.setSelected(presetIndex >= 4);
        }

        /**
         * Pops up a slider above controlsView for one warp value. Index 0 edits the first value in
         * 0–100, index 1 the second in 25–100, and any other index the third in 100–300.
         */
        private void showAdjustSlider(final Context context, View controlsView, final int valueIndex) {
            OverflowPopup popup = new OverflowPopup(context);
            int pad = LocaleManager.dpToPx(context, 8);
            int buttonMaxWidth = LocaleManager.dpToPx(context, 120);
            LinearLayout rangeLayout = new LinearLayout(context);
            rangeLayout.setPadding(pad, pad, pad, pad);
            rangeLayout.setGravity(Gravity.CENTER_VERTICAL);
            rangeLayout.setOrientation(LinearLayout.HORIZONTAL);
            // The popup row is at least as wide as controlsView, which is the adjust-button row
            // for every caller in this class.
            rangeLayout.setMinimumWidth(controlsView.getWidth());
            // defaultValue holds the warp's current value, so the slider opens where the value
            // already is.
            int min, max, defaultValue;
            String label;
            if (valueIndex == 0) {
                min = 0;
                max = 100;
                label = LocaleManager.getString2(context, 161);
                defaultValue = warpView.getWarp().getFirstValue();
            } else if (valueIndex == 1) {
                min = 25;
                max = 100;
                label = LocaleManager.getString2(context, 162);
                defaultValue = warpView.getWarp().getSecondValue();
            } else {
                min = 100;
                max = 300;
                label = LocaleManager.getString2(context, 163);
                defaultValue = warpView.getWarp().getThirdValue();
            }
            LSlider slider = new LSlider(context);
            slider.setRange(min, max);
            slider.setProgress(defaultValue);
            // Every progress change is written to the warp and redrawn at once, whether or not it
            // comes from the user, so nothing needs applying when the popup closes.
            slider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
                @Override
                public void onProgressChanged(LSlider lSlider, int p, boolean fromUser) {
                    if (valueIndex == 0) {
                        warpView.getWarp().setFirstValue(p);
                    } else if (valueIndex == 1) {
                        warpView.getWarp().setSecondValue(p);
                    } else {
                        warpView.getWarp().setThirdValue(p);
                    }
                    warpView.postInvalidate();
                }

                @Override
                public void onStartTrackingTouch(LSlider lSlider) {
                }

                @Override
                public void onStopTrackingTouch(LSlider lSlider) {
                }

                @Override
                public String formatValue(int v) {
                    // Values are shown as percentages, e.g. 150 is shown as 150%.
                    return v + "%";
                }
            });
            // LRangeButton is created with the slider and shows the value's label. Its width is
            // capped at 120dp, and the slider's weight of 1 gives it the rest of the row.
            LRangeButton button = new LRangeButton(slider, context);
            button.setText(label);
            button.setMaxWidth(buttonMaxWidth);
            rangeLayout.addView(button, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            sliderParams.weight = 1.0f;
            rangeLayout.addView(slider, sliderParams);
            popup.setContentView(rangeLayout);
            popup.showAbove(controlsView);
        }

        /**
         * Type 1 shows the tilt icon and 2 the warp icon. Any other value, including 0, shows the
         * vertical icon, matching the ids in the type menu.
         */
        private void updateWarpTypeIcon(Context context, int warpType) {
            if (warpType == 1) {
                warpTypeButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_warp_tilt));
            } else if (warpType == 2) {
                warpTypeButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_warp_warp));
            } else {
                warpTypeButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_warp_vertical));
            }
        }

        /**
         * Rebuilds this panel's visible state from the warp: preset highlight, type icon, enabled
         * adjust buttons, and the direction and rotation icons. It is called at the end of the
         * constructor, after reset, after a preset is applied and after a type is picked.
         */
        public void refresh() {
            Context context = getContext();
            updatePresetSelection(this.warpView.getWarp().getPresetName());
            int warpType = this.warpView.getWarp().getWarpType();
            updateWarpTypeIcon(context, warpType);
            // Warp type 2 disables the first and third adjustments
            if (warpType == 1) {
                this.firstAdjustButton.setEnabled(true);
                this.thirdAdjustButton.setEnabled(true);
            } else if (warpType == 2) {
                this.firstAdjustButton.setEnabled(false);
                this.thirdAdjustButton.setEnabled(false);
            } else {
                this.firstAdjustButton.setEnabled(true);
                this.thirdAdjustButton.setEnabled(true);
            }
            ColorStateList tintColor = LocaleManager.getIconTintColor(context);
            this.directionButton.setImageDrawable(LocaleManager.getTintedDrawable(context,
                    this.warpView.getWarp().isMirroredX() ? R.drawable.ic_ltr : R.drawable.ic_rtl,
                    tintColor));
            this.rotationButton.setImageDrawable(LocaleManager.getTintedDrawable(context,
                    this.warpView.getWarp().isRotatedCw() ? R.drawable.ic_cw : R.drawable.ic_ccw,
                    tintColor));
        }
    }

    /**
     * Page 0 of the pager, holding point-count buttons, a warp-type menu and a vertical mirror
     * toggle. Unlike WarpControlPanel, it reads and stores the type through getWarpTypeCode and
     * setWarpTypeCode, mirrors on Y, and uses theme-tinted icons.
     */
    static class WarpOptionsPanel extends LinearLayout {
        private final ImageButton directionButton;
        private final ImageButton warpTypeButton;
        private final TextEditorView warpView;

        public WarpOptionsPanel(final Context context, TextEditorView warpView) {
            super(context);
            setOrientation(VERTICAL);
            this.warpView = warpView;
            LinearLayout controlsLayout1 = new LinearLayout(context);
            controlsLayout1.setOrientation(HORIZONTAL);
            addView(controlsLayout1);
            LinearLayout.LayoutParams lpFullWidthWght = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            // Makes three buttons labelled 3, 5 and 7, since i steps by 2. Each passes its number
            // to setNumberOfPoints on the preview.
            for (int i = 3; i <= 7; i += 2) {
                Button button = ViewUtils.newCompatFrameView(context);
                button.setText("" + i);
                // numPoints is a final copy of i, so each listener keeps its own count.
                final int numPoints = i;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WarpOptionsPanel.this.warpView.setNumberOfPoints(numPoints);
                    }
                });
                controlsLayout1.addView(button, lpFullWidthWght);
            }

            LinearLayout controlsLayout2 = new LinearLayout(context);
            controlsLayout2.setOrientation(HORIZONTAL);
            addView(controlsLayout2);

            warpTypeButton = ViewUtils.newPlainCompatViewH(context);
            warpTypeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showWarpTypeMenu();
                }
            });
            controlsLayout2.addView(warpTypeButton, lpFullWidthWght);

            directionButton = ViewUtils.newPlainCompatViewH(context);
            directionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips vertical mirroring, with the same ltr/rtl icon mapping that refresh
                    // uses for isMirroredY.
                    boolean isMirrored = !WarpOptionsPanel.this.warpView.getWarp().isMirroredY();
                    directionButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context,
                            isMirrored ? R.drawable.ic_ltr : R.drawable.ic_rtl));
                    WarpOptionsPanel.this.warpView.getWarp().setMirroredY(isMirrored);
                    WarpOptionsPanel.this.warpView.postInvalidate();
                }
            });
            controlsLayout2.addView(directionButton, lpFullWidthWght);
            // An empty weighted Space fills a third slot, so both buttons take a third of the row
            // each, like the three point-count buttons above.
            controlsLayout2.addView(new Space(context), lpFullWidthWght);
            // Sets the type and direction icons from the warp now that both buttons exist.
            refresh();
        }

        /**
         * Uses the same icon mapping as WarpControlPanel, but reads getWarpTypeCode: 1 shows tilt,
         * 2 shows warp and any other value shows vertical.
         */
        private void updateWarpTypeIcon(Context context) {
            int warpType = this.warpView.getWarp().getWarpTypeCode();
            if (warpType == 1) {
                warpTypeButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_warp_tilt));
            } else if (warpType == 2) {
                warpTypeButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_warp_warp));
            } else {
                warpTypeButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_warp_vertical));
            }
        }

        /**
         * Shows the same three items and ids as the control panel's menu, but the selection and
         * the stored choice go through the warp's type code. Only this panel is refreshed after a
         * pick.
         */
        private void showWarpTypeMenu() {
            Context context = getContext();
            OverflowPopup overflowPopup = new OverflowPopup(context);
            OverflowPopup.MenuItem2[] menuItems = new OverflowPopup.MenuItem2[3];
            String tiltLabel = LocaleManager.getString2(context, 593);
            Drawable tiltIcon = LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_warp_tilt);
            LocaleManager.setIntrinsicBounds(tiltIcon);
            menuItems[0] = new OverflowPopup.MenuItem2(1, tiltLabel, tiltIcon);
            String warpLabel = LocaleManager.getString2(context, 590);
            Drawable warpIcon = LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_warp_warp);
            LocaleManager.setIntrinsicBounds(warpIcon);
            menuItems[1] = new OverflowPopup.MenuItem2(2, warpLabel, warpIcon);
            String verticalLabel = LocaleManager.getString2(context, 592);
            Drawable verticalIcon = LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_warp_vertical);
            LocaleManager.setIntrinsicBounds(verticalIcon);
            menuItems[2] = new OverflowPopup.MenuItem2(0, verticalLabel, verticalIcon);
            OverflowPopup.setItemSelected(menuItems, warpView.getWarp().getWarpTypeCode(), true);
            overflowPopup.showList(menuItems, new OverflowPopup.ItemClickListener() {
                @Override
                public void onItemClick(OverflowPopup overflowPopup, int id) {
                    WarpOptionsPanel.this.warpView.getWarp().setWarpTypeCode(id);
                    WarpOptionsPanel.this.warpView.postInvalidate();
                    refresh();
                }
            });
            overflowPopup.showBelow(warpTypeButton);
        }

        /**
         * Updates only the type icon and the vertical-mirror icon; the point-count buttons keep no
         * state to restore.
         */
        public void refresh() {
            Context context = getContext();
            updateWarpTypeIcon(context);
            directionButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context,
                    this.warpView.getWarp().isMirroredY() ? R.drawable.ic_ltr : R.drawable.ic_rtl));
        }
    }
}
