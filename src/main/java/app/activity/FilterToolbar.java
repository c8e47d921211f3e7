/*
 * Builds a toolbar that edits an image filter's selection mask, as a GridLayout whose buttons act
 * on the photo view reached through the BaseEditPanel. applySettings reads the filter's flag bits
 * to decide which of three filter modes are offered and whether the hardness and undo controls
 * appear, then loads stored brush and shape values into the photo view. refreshModeViews shows one
 * of three stacked rows inside brushContainer to match the photo view's current filter mode.
 * Values are saved in SettingsStore under keys built from prefix, and bindPrefix sets that prefix,
 * so any read or write made before bindPrefix uses keys with an empty prefix. arrangeForWidth
 * moves the brush-mode buttons between a pop-out row and the main brush row when the width crosses
 * 600dp.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.gridlayout.widget.GridLayout;

import base.settings.SettingsStore;
import com.guru.rummy.R;
import app.drawing.ArrowShape;
import app.drawing.PhotoItem;
import app.drawing.ShapeLayer;
import app.filter.ImageFilter;
import lib.ui.widget.LColorCodeView;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.TooltipView;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

/**
 * Also serves as the ShapeLibrary picker's callback: the picker reports the chosen shape through
 * onShapeSelected.
 */
public class FilterToolbar extends GridLayout implements ShapeLibrary.IndexListener {

    /**
     * Filter mode this toolbar last stored, where 1, 2 or 3 select one of the three filter modes.
     * resolveMode keeps it when the next filter supports it.
     */
    private int mode;
    /**
     * Key prefix for every SettingsStore entry written or read here, so each bound filter gets its
     * own stored values.
     */
    private String prefix;

    private BaseEditPanel editor;

    private GridLayout.LayoutParams narrowParams;
    private GridLayout.LayoutParams wideParams;

    private FrameLayout brushContainer;
    /**
     * Three overlapping rows placed in the same FrameLayout, each filling it. refreshModeViews
     * makes exactly one of them visible. Index 1 holds the shape controls and index 2 holds the
     * brush controls.
     */
    private LinearLayout[] toolRows;

    private TooltipView popup;
    private LinearLayout.LayoutParams buttonParams;

    private LinearLayout undoRow;
    private ImageButton undoButton;
    private ImageButton redoButton;

    private ImageButton invertButton;
    private ImageButton toggleButton;
    private ModeLabelView modeButton;
    private ImageButton styleButton;

    private ImageButton shapeButton;
    private ImageButton maskButton;
    private ImageButton menuButton;

    private LinearLayout brushLayout;
    private ImageButton handleButton;
    /**
     * Brush-mode buttons, parallel to brushModes and brushIcons. arrangeForWidth moves them
     * between brushLayout and toolRows[2].
     */
    private ImageButton[] brushButtons;
    private ImageButton brushOptionsButton;

    /**
     * Cleared when the filter sets flag 0x20. The brush dialog then hides hardness, and
     * applySettings forces every brush hardness to 100.
     */
    private boolean useHardness;

    private int[] brushModes;
    private int[] brushIcons;

    /**
     * Shared shape library bound to this editor's photo view. shapeIndex indexes into it.
     */
    private final ShapeLibrary shapeStore;
    private int shapeIndex;
    /**
     * Last width in dp seen by arrangeForWidth. It starts at -1 so that the constructor's call
     * with width 0 always counts as a change.
     */
    private int sizeClass;

    /**
     * Flag bits from the current ImageFilter, copied in applySettings and also read by the mode
     * button's click handler.
     */
    private int flags;
    private int maskColor;

    public FilterToolbar(Context context, BaseEditPanel editor) {
        super(context);

        mode = 1;
        prefix = "";

        this.shapeIndex = 0;
        this.maskColor = 0;

        // Brush modes in the same order as brushIcons: move, brush, lasso, eraser
        brushModes = new int[] {
                4, 1, 2, 3
        };
        brushIcons = new int[] {
                R.drawable.ic_move, R.drawable.ic_brush, R.drawable.ic_lasso, R.drawable.ic_eraser
        };

        // One row per filter mode, so refreshModeViews can show exactly one of them at a time.
        toolRows = new LinearLayout[3];
        brushButtons = new ImageButton[brushModes.length];

        flags = 0;
        useHardness = true;

        sizeClass = -1;

        this.editor = editor;

        // Fetched before anything else uses shapeStore. The library is tied to the photo view, so
        // the shape objects it returns belong to that view.
        shapeStore = ShapeLibrary.getInstance(context, this.editor.getPhotoView());
        shapeIndex = shapeStore.getDefaultIndex();

        setPadding(0, 0, 0, LocaleManager.getDimensionSize(context, R.dimen.tab_bottom_row_padding_bottom));
        ColorStateList iconTint = LocaleManager.getIconTintColor(context);

        LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        popup = new TooltipView(context);
        buttonParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
        {
            // Pop-out row in grid row 0, spanning columns 1 and 2 above the brush controls. In
            // narrow layouts it holds the brush-mode buttons plus the close button that hides it
            // again.
            brushLayout = new LinearLayout(context);
            brushLayout.setOrientation(LinearLayout.HORIZONTAL);
            brushLayout.setGravity(Gravity.CENTER_VERTICAL);
            GridLayout.LayoutParams groupParams = new GridLayout.LayoutParams(
                    GridLayout.spec(0), GridLayout.spec(1, 2, 1.0f));
            groupParams.width = 0;
            addView(brushLayout, groupParams);
            ImageButton fab = ViewUtils.newPlainCompatViewH(context);
            fab.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_close, iconTint));
            fab.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBrushLayoutVisible(false);
                }
    
            });
            brushLayout.addView(fab, buttonParams);

            // The mode button cycles to the next filter mode that the filter's flags enable. For
            // example, with flags 5 (bits 1 and 4) and current mode 1 (index 0), stage 1 is
            // skipped because bit 2 is off, and stage 2 selects mode 3. When only the current mode
            // is enabled, the last loop step, where stage equals index, picks it again.
            modeButton = new ModeLabelView(context);
            modeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int fmode = FilterToolbar.this.editor.getPhotoView().getFilterMode();
                    int[] fmodes = {
                            1, 2, 3
                    };
                    // Flag bits 1, 2 and 4 enable the three filter modes
                    boolean[] enableds = {
                            (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0
                    };

                    int index = 0;
                    if (fmode == 2) {
                        index = 1;
                    } else if (fmode == 3) {
                        index = 2;
                    }

                    // Switch to the next enabled mode after the current one
                    mode = fmodes[index];
                    for (int i = 0; i < fmodes.length; i++) {
                        int stage = (i + index + 1) % fmodes.length;
                        if (enableds[stage]) {
                            mode = fmodes[stage];
                            break;
                        }
                    }
                    FilterToolbar.this.editor.getPhotoView().setFilterMode(mode);
                    // Entering shape mode attaches the selected library shape to the photo view,
                    // which also repaints it. The other modes only need a redraw.
                    if (mode == 2) {
                        setFilterShapeObject(false);
                    } else {
                        FilterToolbar.this.editor.getPhotoView().postInvalidate();
                    }
                    refreshModeViews();

                    setBrushLayoutVisible(false);

                    String text;
                    if (mode == 2) {
                        text = LocaleManager.getString2(context, 471);
                    } else if (mode == 3) {
                        text = LocaleManager.getString2(context, 472);
                    } else {
                        text = LocaleManager.getString2(context, 470);
                    }
                    // Briefly shows the new mode's name over the photo view. The string ids are
                    // passed through unchanged.
                    popup.show(text, FilterToolbar.this.editor.getPhotoView(), 34, 0,
                            -LocaleManager.dpToPx(context, 16), 1000);
                }
            });
            groupParams = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(0, 1.0f));
            groupParams.width = 0;
            groupParams.setGravity(Gravity.FILL_VERTICAL);
            addView(modeButton, groupParams);

            brushContainer = new FrameLayout(context);
            // Two layouts for the brush container in grid row 1, column 1. Both have zero width so
            // that the column weight sets the size, either 4 or 7 against the mode and undo
            // columns' weight of 1. arrangeForWidth chooses wideParams below 600dp and
            // narrowParams at or above it.
            wideParams = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(1, 4.0f));
            wideParams.width = 0;
            wideParams.setGravity(Gravity.FILL_VERTICAL);
            narrowParams = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(1, 7.0f));
            narrowParams.width = 0;
            narrowParams.setGravity(Gravity.FILL_VERTICAL);
            addView(brushContainer, wideParams);
            for (int i = 0; i < toolRows.length; i++) {
                toolRows[i] = new LinearLayout(context);
                toolRows[i].setOrientation(LinearLayout.HORIZONTAL);
                brushContainer.addView(toolRows[i], fillParams);
            }

            undoRow = new LinearLayout(context);
            undoRow.setOrientation(LinearLayout.HORIZONTAL);
            groupParams = new GridLayout.LayoutParams(GridLayout.spec(1), GridLayout.spec(2, 1.0f));
            groupParams.width = 0;
            groupParams.setGravity(Gravity.FILL_VERTICAL);
            addView(undoRow, groupParams);
            invertButton = ViewUtils.newPlainCompatViewH(context);
            invertButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_invert, iconTint));
            invertButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FilterToolbar.this.editor.getPhotoView().invertFilterBrush();
                    refreshModeViews();
                }

            });
            undoRow.addView(invertButton, fillParams);
            // The same button as invertButton, so refreshModeViews marks the invert button as
            // selected when the photo view reports that it is toggled.
            toggleButton = invertButton;
        }

        {
            shapeButton = ViewUtils.newPlainCompatViewH(context);
            // Kept selected so it looks active. Its icon is set later by refreshShapeIcon.
            shapeButton.setSelected(true);
            shapeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the picker at the current shapeIndex. The choice comes back through
                    // onShapeSelected.
                    shapeStore.showPicker(getContext(), shapeButton, shapeIndex, FilterToolbar.this);
                }

            });
            toolRows[1].addView(shapeButton, buttonParams);

            menuButton = ViewUtils.newPlainCompatViewH(context);
            menuButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_menu, iconTint));
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showShapeOptions();
                }

            });
            toolRows[1].addView(menuButton, buttonParams);

            maskButton = ViewUtils.newPlainCompatViewH(context);
            maskButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_mask_color, iconTint));
            maskButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMaskColorPicker();
                }

            });
            toolRows[1].addView(maskButton, buttonParams);

            styleButton = ViewUtils.newPlainCompatViewH(context);
            styleButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_style, iconTint));
            styleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A single settings entry that carries only the shape hardness. The listener
                    // reads hardness.hardness back after the dialog has run, then applies it,
                    // repaints and saves it under prefix + ".ShapeHardness".
                    final BrushDialog.BrushSettings hardness = new BrushDialog.BrushSettings(-1,
                            FilterToolbar.this.editor.getPhotoView().getFilterShapeHardness(), -1, 149);
                    new BrushDialog(context, FilterToolbar.this.editor.getPhotoView().getScale(),
                            new BrushDialog.BrushSettings[] { hardness }, 0, null, new BrushDialog.OnHandleSelectedListener() {
                        @Override
                        public void onHandleSelected(int index) {
                            FilterToolbar.this.editor.getPhotoView().setFilterShapeHardness(hardness.hardness);
                            FilterToolbar.this.editor.getPhotoView().postInvalidate();
                            SettingsStore.getInstance().putInt(prefix + ".ShapeHardness", hardness.hardness);
                        }

                    });
                }

            });
            toolRows[1].addView(styleButton, buttonParams);
        }

        {
            // In narrow layouts this button opens or closes the pop-out brushLayout. Its icon
            // shows the active brush mode, and arrangeForWidth hides it in wide layouts.
            handleButton = ViewUtils.newPlainCompatViewH(context);
            handleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleBrushLayout();
                }

            });
            toolRows[2].addView(handleButton, buttonParams);
            // The buttons are created here but not placed in a parent. arrangeForWidth, which runs
            // at the end of the constructor, inserts them into either brushLayout or toolRows[2].
            for (int i = 0; i < brushModes.length; i++) {
                final int stage = i;
                ImageButton item = ViewUtils.newPlainCompatViewH(context);
                item.setImageDrawable(LocaleManager.getTintedDrawable(context, brushIcons[stage], iconTint));
                item.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FilterToolbar.this.editor.getPhotoView().setFilterBrushMode(brushModes[stage]);
                        refreshModeViews();
                    }

                });
                brushButtons[stage] = item;
            }

            brushOptionsButton = ViewUtils.newPlainCompatViewH(context);
            brushOptionsButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_style, iconTint));
            brushOptionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds three settings entries, one each for brush, lasso and eraser. The
                    // hardness of each becomes -1 when useHardness is off, and lasso has no size
                    // (-1). The dialog opens on the tab for the current brush mode: mode 2 opens
                    // index 1, mode 3 opens index 2, and any other mode opens index 0.
                    final BrushDialog.BrushSettings size = new BrushDialog.BrushSettings(FilterToolbar.this.editor.getPhotoView().getFilterBrushSize(),
                            useHardness ? FilterToolbar.this.editor.getPhotoView().getFilterBrushHardness() : -1, -1, 141);
                    final BrushDialog.BrushSettings lasso = new BrushDialog.BrushSettings(-1, useHardness ? FilterToolbar.this.editor.getPhotoView().getFilterLassoHardness() : -1, -1, 142);
                    final BrushDialog.BrushSettings eraser = new BrushDialog.BrushSettings(FilterToolbar.this.editor.getPhotoView().getFilterEraserSize(),
                            useHardness ? FilterToolbar.this.editor.getPhotoView().getFilterEraserHardness() : -1, -1, 143);

                    int index = 0;

                    int mode = FilterToolbar.this.editor.getPhotoView().getFilterBrushMode();
                    if (mode == 2) {
                        index = 1;
                    } else if (mode == 3) {
                        index = 2;
                    }
                    new BrushDialog(context, FilterToolbar.this.editor.getPhotoView().getScale(),
                            new BrushDialog.BrushSettings[] {
                                    size, lasso, eraser
                            }, index, FilterToolbar.this.editor.getPhotoView().getBrushHandle(), new BrushDialog.OnHandleSelectedListener() {
                        @Override
                        public void onHandleSelected(int index) {
                            // Copies back whatever the dialog left in the three entries. Sizes are
                            // always applied and saved, while hardness values are saved only when
                            // hardness is in use.
                            FilterToolbar.this.editor.getPhotoView().setFilterBrushSize(size.size);
                            SettingsStore.getInstance().putInt(prefix + ".BrushSize", size.size);
                            FilterToolbar.this.editor.getPhotoView().setFilterEraserSize(eraser.size);
                            SettingsStore.getInstance().putInt(prefix + ".EraserSize", eraser.size);
                            if (useHardness) {
                                FilterToolbar.this.editor.getPhotoView().setFilterBrushHardness(size.hardness);
                                SettingsStore.getInstance().putInt(prefix + ".BrushHardness", size.hardness);
                                FilterToolbar.this.editor.getPhotoView().setFilterLassoHardness(lasso.hardness);
                                SettingsStore.getInstance().putInt(prefix + ".LassoHardness", lasso.hardness);
                                FilterToolbar.this.editor.getPhotoView().setFilterEraserHardness(eraser.hardness);
                                SettingsStore.getInstance().putInt(prefix + ".EraserHardness", eraser.hardness);
                            }


                            // The index reported by the dialog selects the brush handle, and the
                            // handle state is then saved so that applySettings can restore it.
                            FilterToolbar.this.editor.getPhotoView().getBrushHandle().selectHandle(index);
                            SettingsStore.getInstance().putString(prefix + ".BrushHandle", FilterToolbar.this.editor.getPhotoView().getBrushHandle().getHandleState());
    
                            FilterToolbar.this.editor.getPhotoView().postInvalidate();
                        }
    
                    });
                }

            });
            toolRows[2].addView(brushOptionsButton, buttonParams);

            undoButton = ViewUtils.newPlainCompatViewH(context);
            undoButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_undo, iconTint));
            undoButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FilterToolbar.this.editor.getPhotoView().undoBrush();
                }

            });
            toolRows[2].addView(undoButton, buttonParams);

            redoButton = ViewUtils.newPlainCompatViewH(context);
            redoButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_redo, iconTint));
            redoButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FilterToolbar.this.editor.getPhotoView().redoBrush();
                }

            });
            toolRows[2].addView(redoButton, buttonParams);
        }

        // The toolbar starts hidden. It appears only when applySettings sees flag 2 or 4.
        setBrushLayoutVisible(false);
        setVisibility(View.GONE);

        // Runs the first placement of the brush buttons at width 0. That counts as narrow, so they
        // start in brushLayout.
        arrangeForWidth(0);
    }

    private void setBrushLayoutVisible(boolean visible) {
        if (visible) {
            brushLayout.setVisibility(View.VISIBLE);
            brushLayout.postInvalidate();
        } else {
            brushLayout.setVisibility(View.GONE);
        }
    }

    private void setFilterShapeObject(boolean show) {
        // Attaches the library shape at shapeIndex to the photo view and updates the shape
        // button's icon. A shape that has just been picked (show true) is marked non-editable
        // before it is attached.
        ShapeLayer item = shapeStore.getShape(shapeIndex);
        if (show) {
            item.setEditable(false);
        }
        editor.getPhotoView().setFilterShapeObject(item);
        refreshShapeIcon();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Re-checks the size class only when the bounds changed, and arrangeForWidth does nothing
        // unless the dp width actually differs.
        if (changed) {
            arrangeForWidth(right - left);
        }
    }

    public void setShapeMaskButtonVisible(boolean visible) {
        maskButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Converts the pixel width to dp and rearranges only when the value differs from sizeClass.
     * Below 600dp the four brush buttons go into brushLayout at positions 0 to 3, ahead of its
     * close button. At 600dp or more they go into toolRows[2] at positions 1 to 4, right after the
     * hidden handle button.
     */
    private void arrangeForWidth(int width) {
        int sw = LocaleManager.pxToDp(getContext(), width);
        if (sizeClass != sw) {
            sizeClass = sw;

            // Narrow layouts keep the brush buttons in a separate row behind the handle button
            if (sizeClass < 600) {
                handleButton.setVisibility(View.VISIBLE);
                brushContainer.setLayoutParams(wideParams);
                int index = 0;
                for (ImageButton item : brushButtons) {
                    // detachFromParent lets the same button instances move between the two
                    // containers without being added twice.
                    brushLayout.addView(ViewUtils.detachFromParent(item), index, buttonParams);
                    index++;
                }
            } else {
                handleButton.setVisibility(View.GONE);
                brushContainer.setLayoutParams(narrowParams);
                int index = 1;
                for (ImageButton item : brushButtons) {
                    toolRows[2].addView(ViewUtils.detachFromParent(item), index, buttonParams);
                    index++;
                }
            }
            // Closes the pop-out after each rearrangement, so it never stays open over a row it no
            // longer belongs to.
            setBrushLayoutVisible(false);
        }
    }

    private void showMaskColorPicker() {
        Context context = getContext();
        final OverflowPopup overflow = new OverflowPopup(context);
        GridLayout content = new GridLayout(context);

        // Every swatch and the "none" button share this listener. Any view that is not an
        // LColorCodeView yields color 0, which clears the mask and deselects the mask button.
        android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {

                overflow.dismissPopup();

                int color = 0;
                if (v instanceof LColorCodeView) {
                    color = ((LColorCodeView) v).getColor();
                }
                maskButton.setSelected(color != 0);
                editor.getPhotoView().setFilterShapeMaskColor(color);
                editor.getPhotoView().refreshPhoto();
            }

        };

        // Fills a two-column grid. The eight colour swatches occupy rows 0 to 3, and the trailing
        // 0 entry is then placed at row 4, column 0.
        int row = 0;
        int col = 0;

        // A zero entry is the "none" button spanning both columns
        int[] colors = new int[] {
                0x80ff0000, 0x8000ffff, 0x8000ff00, 0x80ff00ff, 0x800000ff, 0x80ffff00, 0x80ffffff, 0x80000000, 0
        };
        for (int cc : colors) {
            if (cc == 0) {
                Button none = ViewUtils.newCompatFrameView(context);
                none.setText(LocaleManager.getString2(context, 84));
                none.setOnClickListener(listener);
                // If a zero entry ever fell in the second column, it would start a fresh row so
                // that its two-column span fits.
                if (col != 0) {
                    row++;
                    col = 0;
                }
                GridLayout.LayoutParams base = new GridLayout.LayoutParams(GridLayout.spec(row), GridLayout.spec(col, 2, GridLayout.FILL));
                content.addView(none, base);
            } else {
                LColorCodeView item = new LColorCodeView(context);
                item.setColor(cc);
                item.setOnClickListener(listener);
                GridLayout.LayoutParams base = new GridLayout.LayoutParams(GridLayout.spec(row), GridLayout.spec(col));
                content.addView(item, base);
            }
            col++;
            if (col == 2) {
                row++;
                col = 0;
            }
        }

        overflow.setContentView(content);
        overflow.showBelow(maskButton);
    }

    private void showShapeOptions() {
        // The edit menu needs a shape object to act on, so nothing opens until a shape has been
        // attached in shape mode.
        if (editor.getPhotoView().getFilterShapeObject() == null) {
            return;
        }
        // Bridges the menu to the filter shape. Handle and alignment changes are applied to the
        // photo view and saved under the current prefix, which bindPrefix reads back.
        HandleMenu.showEditMenu(getContext(), menuButton, new HandleMenu.EditTarget() {
            @Override
            public float getZoom() {
                return editor.getPhotoView().getScale();
            }

            @Override
            public void setRotateFlags(String handleOff) {
                editor.getPhotoView().setFilterShapeDisabledHandles(handleOff);
                SettingsStore.getInstance().putString(prefix + ".HandleOff", handleOff);
            }

            @Override
            public PhotoItem getSelectedItem() {
                return editor.getPhotoView().getFilterShapeObject();
            }

            @Override
            public void setAlignFlags(String alignmentGuides) {
                editor.getPhotoView().setFilterShapeAlignGuide(alignmentGuides);
                SettingsStore.getInstance().putString(prefix + ".AlignmentGuides", alignmentGuides);
            }

            @Override
            public String getRotateFlags() {
                return editor.getPhotoView().getFilterShapeDisabledHandles();
            }

            @Override
            public String getAlignFlags() {
                return editor.getPhotoView().getFilterShapeAlignGuide();
            }

            @Override
            public void onItemAction(PhotoItem item, int action) {
                editor.getPhotoView().refreshPhoto();
            }

            @Override
            public View getAnchorView() {
                return FilterToolbar.this;
            }

        });

    }

    private void toggleBrushLayout() {
        setBrushLayoutVisible(brushLayout.getVisibility() != View.VISIBLE);
    }

    private void refreshModeViews() {
        // Shows the row that matches the photo view's filter mode and sets the mode button's label
        // index. Mode 2 shows the shape row, mode 3 shows the brush row, and every other mode
        // shows row 0 and hides the invert button.
        int mode = editor.getPhotoView().getFilterMode();
        if (mode == 2) {
            modeButton.setMode(1);
            toolRows[0].setVisibility(View.INVISIBLE);
            toolRows[1].setVisibility(View.VISIBLE);
            toolRows[2].setVisibility(View.INVISIBLE);
            invertButton.setVisibility(View.VISIBLE);
        } else if (mode == 3) {
            modeButton.setMode(2);
            int brushMode = editor.getPhotoView().getFilterBrushMode();

            // Inverts the brushModes table: brush mode 4 maps to index 0, 1 to 1, 2 to 2 and 3 to
            // 3. An unknown mode falls back to index 0, which is the first entry.
            int index = 0;
            if (brushMode == 4) {
                index = 0;
            } else if (brushMode == 1) {
                index = 1;
            } else if (brushMode == 2) {
                index = 2;
            } else if (brushMode == 3) {
                index = 3;
            }
            for (int i = 0; i < brushButtons.length; i++) {
                brushButtons[i].setSelected(i == index);
            }
            // The handle button takes the active brush mode's icon, so the closed pop-out still
            // shows which mode is in use.
            handleButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(getContext(), brushIcons[index]));

            refreshUndoRedo();
            toolRows[0].setVisibility(View.INVISIBLE);
            toolRows[1].setVisibility(View.INVISIBLE);
            toolRows[2].setVisibility(View.VISIBLE);
            invertButton.setVisibility(View.VISIBLE);
        } else {
            modeButton.setMode(0);
            toolRows[0].setVisibility(View.VISIBLE);
            toolRows[1].setVisibility(View.INVISIBLE);
            toolRows[2].setVisibility(View.INVISIBLE);
            invertButton.setVisibility(View.INVISIBLE);
        }
        toggleButton.setSelected(editor.getPhotoView().isToggled());
    }

    private void refreshShapeIcon() {
        Context context = getContext();
        Drawable dr = shapeStore.getShapeIcon(context, shapeIndex);
        shapeButton.setImageDrawable(LocaleManager.applyTint(dr, LocaleManager.getIconTintColor(context)));
    }

    private void refreshUndoRedo() {
        // Each button is enabled only when the photo view reports at least one step in its
        // direction.
        int count = editor.getPhotoView().getFilterBrushUndoCount();
        undoButton.setEnabled(count > 0);
        
        count = editor.getPhotoView().getFilterBrushRedoCount();
        redoButton.setEnabled(count > 0);
    }

    /**
     * Lets the owner refresh the undo and redo buttons after the brush history changes outside
     * this toolbar.
     */
    public void onHistoryChanged() {
        refreshUndoRedo();
    }

    public void restoreShape() {
        // Looks up the shape saved by saveShape under the current prefix, passing an empty name
        // when nothing has been stored, and updates the button icon. It does not attach the shape
        // to the photo view.
        String last = SettingsStore.getInstance().getString(prefix + ".ShapeLast", "");
        shapeIndex = shapeStore.indexOfShape(last);
        refreshShapeIcon();
    }

    @Override
    public void onShapeSelected(int index) {
        shapeIndex = index;
        setFilterShapeObject(true);
    }

    /**
     * Switches the toolbar to another filter's storage prefix. It resets the shape library and
     * shapeIndex, then restores alignment guides and disabled handles ("rotate90" when none is
     * stored) and reapplies maskColor.
     */
    public void bindPrefix(int mode, String prefix) {
        this.mode = mode;
        this.prefix = prefix;
        this.shapeIndex = 0;
        shapeStore.resetShapes();

        editor.getPhotoView().setFilterShapeAlignGuide(SettingsStore.getInstance().getString(this.prefix + ".AlignmentGuides", ""));
        editor.getPhotoView().setFilterShapeDisabledHandles(SettingsStore.getInstance().getString(this.prefix + ".HandleOff", "rotate90"));

        editor.getPhotoView().setFilterShapeMaskColor(this.maskColor);
        maskButton.setSelected(this.maskColor != 0);
    }

    public void applySettings(ImageFilter filter) {
        // Bits 1, 2 and 4 each enable one filter mode. The mode button appears only when at least
        // two of them are set, for example flags 3 but not flags 2.
        flags = filter.getFlags();

        // Count the enabled filter modes (flag bits 1, 2 and 4)
        int count = 0;
        if ((flags & 1) != 0) {
            count++;
        }
        if ((flags & 2) != 0) {
            count++;
        }
        if ((flags & 4) != 0) {
            count++;
        }
        useHardness = (flags & 0x20) == 0;

        // Flag 0x80 hides the invert row.
        undoRow.setVisibility((flags & 0x80) == 0 ? View.VISIBLE : View.GONE);

        modeButton.setVisibility(count > 1 ? View.VISIBLE : View.GONE);

        // The toolbar and its stored values are used only when shape mode (bit 2) or brush mode
        // (bit 4) is available.
        if ((flags & 6) != 0) {
            setVisibility(View.VISIBLE);
            refreshModeViews();

            // Each stored value falls back to the filter's own default. Eraser size falls back to
            // the brush size, and eraser hardness to the brush hardness. Without hardness, all
            // three brush hardness values are fixed at 100.
            int shapeHardness = SettingsStore.getInstance().getInt(prefix + ".ShapeHardness", filter.getShapeHardness());
            int brushSize = SettingsStore.getInstance().getInt(prefix + ".BrushSize", filter.getBrushSize());
            int brushHardness = useHardness ? SettingsStore.getInstance().getInt(prefix + ".BrushHardness", filter.getBrushHardness()) : 100;
            int lassoHardness = useHardness ? SettingsStore.getInstance().getInt(prefix + ".LassoHardness", filter.getLassoHardness()) : 100;
    
            int eraserSize = SettingsStore.getInstance().getInt(prefix + ".EraserSize", brushSize);
            int eraserHardness = useHardness ? SettingsStore.getInstance().getInt(prefix + ".EraserHardness", brushHardness) : 100;

            String handle = SettingsStore.getInstance().getString(prefix + ".BrushHandle", "");

            editor.getPhotoView().setFilterShapeHardness(shapeHardness);
            editor.getPhotoView().setFilterBrushSize(brushSize);
            editor.getPhotoView().setFilterBrushHardness(brushHardness);
            editor.getPhotoView().setFilterLassoHardness(lassoHardness);
            editor.getPhotoView().setFilterEraserSize(eraserSize);
            editor.getPhotoView().setFilterEraserHardness(eraserHardness);
            editor.getPhotoView().getBrushHandle().setHandleState(handle);
        } else {
            setVisibility(View.GONE);
        }
        // Reattaches the library shape whenever the photo view is already in shape mode, even if
        // the toolbar was just hidden.
        if (editor.getPhotoView().getFilterMode() == 2) {
            setFilterShapeObject(false);
        }
        setBrushLayoutVisible(false);
        postInvalidate();
    }

    /**
     * Returns the stored mode when the filter enables it, and otherwise returns the first mode the
     * filter supports, checking 2, then 3, then 1. For example, with stored mode 2 and flags 5,
     * bit 2 is off and bit 4 is on, so the result is 3.
     */
    public int resolveMode(ImageFilter filter) {
        int flags = filter.getFlags();
        int mode = 1;
        if ((flags & 2) != 0) {
            mode = 2;
        } else if ((flags & 4) != 0) {
            mode = 3;
        }
        // Keep the current mode only if the filter supports it
        if (this.mode == 2) {
            if ((flags & 2) == 0) {
                return mode;
            }
        } else if (this.mode == 3) {
            if ((flags & 4) == 0) {
                return mode;
            }
        } else {
            if ((flags & 1) == 0) {
                return mode;
            }
        }
        return this.mode;
    }

    public void saveShape() {
        // Stores the current shape's name under the current prefix, so that restoreShape can find
        // it again by name.
        String last = shapeStore.getShapeName(shapeIndex);
        SettingsStore.getInstance().putString(prefix + ".ShapeLast", last);
    }

    /**
     * Snaps the shape's bounds to rounded coordinates using the sorted bounds. It does so only in
     * shape mode, for an ArrowShape whose start arrow or end arrow has no size, whose rotation is
     * a multiple of 90, and when shape hardness is exactly 100. Otherwise it returns without
     * changes.
     */
    public void fitShapeBounds() {
        if (editor.getPhotoView().getFilterMode() != 2) {
            return;
        }
        PhotoItem item = editor.getPhotoView().getFilterShapeObject();

        if (!(item instanceof ArrowShape)) {
            return;
        }
        ArrowShape shape = (ArrowShape) item;

        if (shape.getStartArrowSize() > 0 && shape.getArrowSize() != 0) {
            return;
        }
        if (shape.getRotation() % 90 != 0) {
            return;
        }
        if (editor.getPhotoView().getFilterShapeHardness() != 100) {
            return;
        }

        RectF rcObject = new RectF();
        shape.getSortedBounds(rcObject);
        shape.setBoundsRounded(rcObject.left, rcObject.top, rcObject.right, rcObject.bottom);
    }

    public void release() {
    }

}
