/*
 * Builds a color-adjustment panel with one slider per adjustment and sends each slider change to
 * the photo view's color tuner by channel. The items array, ordered from a saved name list, drives
 * everything. buildUi creates each item's label, slider and range button once. layoutGrid moves
 * those views into a fresh TableLayout with one row per item whenever the layout or order changes,
 * and showCurrentPage shows only the columns rows starting at pageStart. Presets, a per-item range
 * dialog and a reorder dialog all read and write the same sliders, while onEvent resets them to
 * their defaults and enables the apply button once any slider leaves its default.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.guru.rummy.R;

import app.activity.imageoptions.PresetDialog;
import app.activity.imageoptions.RangeDialog;
import core.editor.PhotoView.EventListener;
import app.editor.ToolEvent;
import base.settings.SettingsStore;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;
import app.storage.DisplayUtil;

public class ColorPanel extends BaseEditPanel implements EventListener {

    /**
     * Suffix of the settings key that holds the saved item order; combined with getPageKey() it is
     * read in buildUi and written in SortRunnable, so both use the same full key.
     */
    private static final String KEY_COLOR_ORDER = "FilterOrder";
    /**
     * Master list of adjustments. Each entry gives id, tuner channel, string resource id for the
     * title, persistence name, slider minimum, maximum, default and step base. The last two
     * entries use the one-argument constructor and are disabled placeholders: they still get views
     * and rows but are never made visible.
     */
    private ColorItem[] filters = {
            // @formatter:off
            new ColorItem(0, 0, 437, "exposure", -127, 127, 0, 0)
            , new ColorItem(1, 1, 438, "brightness", -127, 127, 0, 0)
            , new ColorItem(2, 2, 439, "contrast", -127, 127, 0, 0)
            , new ColorItem(3, 3, 435, "saturation", 0, 200, 100, 0)
            , new ColorItem(4, 4, 436, "temperature", 3000, 17000, 6500, 200)
            , new ColorItem(5, 5, 440, "tintGreen", -100, 100, 0, 0)
            , new ColorItem(6, 6, 434, "hue", -180, 180, 0, 0)
            , new ColorItem(7)
            , new ColorItem(8)
            // @formatter:on
    };
    /**
     * Display order of the same ColorItem objects, left for ItemOrder.reorderByList to fill in
     * buildUi; after that every loop, row index and page calculation uses items rather than
     * filters.
     */
    ColorItem[] items = new ColorItem[filters.length];

    private ImageButton sortButton, presetButton, toggleButton;
    private ImageButton prevButton, nextButton;
    private TextView pageLabel;
    private LinearLayout rootLayout, topRow, tableContainer;

    /**
     * Rows shown per page; layoutGrid sets it to 2, 3 or 4 from the screen width.
     */
    private int columns = 2;
    /**
     * Index in items of the first row on the current page. It stays a multiple of columns because
     * it is reset to 0 whenever columns may change and only moves by columns in changePage.
     */
    private int pageStart = 0;
    /**
     * Count of enabled items, computed once in buildUi; page counts and wrap-around use it, so
     * disabled placeholder rows add no pages.
     */
    private int activeCount = 0;

    public ColorPanel(final PhotoEditLayout host) {
        super(host);
        Context context = getContext();
        buildUi(context);
    }

    @Override
    public String getPageKey() {
        return "Color";
    }

    @Override
    public int getLayoutId() {
        return 2;
    }

    @Override
    public boolean canEdit() {
        return !isActionReady();
    }

    private void buildUi(final Context context) {

        // ============ Action Bar =============
        setActionParams(R.drawable.ic_menu_apply, LocaleManager.getString2(context, 49), new Runnable() {
            @Override
            public void run() {
                loadPhoto(null);
            }
        });

        // The saved order string defaults to empty when nothing has been stored; reorderByList
        // then arranges filters into items.
        String keyColorOrder = SettingsStore.getInstance().getString(getPageKey() + "." + KEY_COLOR_ORDER, "");
        ItemOrder.reorderByList(keyColorOrder, filters, items);

        // Count active items
        activeCount = 0;
        for (ColorItem item : items) {
            if (item.enabled) {
                activeCount++;
            }
        }

        // ============ Root Layout =============
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        getBottomLayout().addView(rootLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // ============ Top Row: Pagination + Actions =============
        topRow = new LinearLayout(context);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        rootLayout.addView(topRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Pagination buttons
        LinearLayout.LayoutParams lpWrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ColorStateList tint = LocaleManager.getIconTintColor(context);

        // Previous and next page buttons call changePage, which wraps around in both directions.
        prevButton = ViewUtils.newPlainCompatViewH(context);
        Drawable prevIcon = LocaleManager.getTintedDrawable(context, R.drawable.ic_arrow_left, tint);
        LocaleManager.setAutoMirrored(prevIcon);
        prevButton.setImageDrawable(prevIcon);
        prevButton.setMinimumWidth(LocaleManager.dpToPx(context, 48));
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePage(-1);
            }
        });
        topRow.addView(prevButton, lpWrap);

        pageLabel = ViewUtils.newGravityTextView(context, Gravity.CENTER_VERTICAL);
        topRow.addView(pageLabel, lpWrap);

        nextButton = ViewUtils.newPlainCompatViewH(context);
        Drawable nextIcon = LocaleManager.getTintedDrawable(context, R.drawable.ic_arrow_right, tint);
        LocaleManager.setAutoMirrored(nextIcon);
        nextButton.setImageDrawable(nextIcon);
        nextButton.setMinimumWidth(LocaleManager.dpToPx(context, 48));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePage(1);
            }
        });
        topRow.addView(nextButton, lpWrap);

        // Spacer
        Space spacer = new Space(context);
        // Zero width with weight 1 absorbs the leftover width, pushing the sort, preset and toggle
        // buttons to the end of the row.
        topRow.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1f));

        // Sort button
        sortButton = ViewUtils.newPlainCompatViewH(context);
        sortButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_sort, tint));
        // SortClickListener keeps a reference to this panel so SortRunnable can persist the new
        // order and rebuild the grid.
        sortButton.setOnClickListener(new SortClickListener(this, context));

        topRow.addView(sortButton);

        // Preset button
        presetButton = ViewUtils.newPlainCompatViewH(context);
        presetButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_preset, tint));
        presetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Snapshot of every enabled item's current value, keyed by item name, handed to
                // the preset dialog as the values it may save.
                SettingsStore.FilterValues mValues = new SettingsStore.FilterValues();
                for (ColorItem item : items) {
                    if (item.enabled) {
                        String name = item.name;
                        int progress = item.slider.getProgress();
                        mValues.putInt(name, progress);
                    }
                }
                PresetDialog imgPreset = new PresetDialog(context, "Color.Values");
                imgPreset.showPresetDialog(new PresetDialog.PresetSelectListener() {
                    @Override
                    public void onPresetSelected(SettingsStore.FilterValues mValues) {
                        for (ColorItem item : items) {
                            if (item.enabled) {
                                String name = item.name;
                                int progress = item.slider.getProgress();
                                // Items missing from the chosen preset keep their current value,
                                // because the current progress is the fallback passed to getInt.
                                progress = mValues.getInt(name, progress);
                                item.slider.setProgress(progress);
                            }
                        }

                    }
                }, mValues);
            }
        });
        topRow.addView(presetButton);

        // Toggle button (+/-)
        toggleButton = ViewUtils.newPlainCompatViewH(context);
        toggleButton.setImageDrawable(LocaleManager.getTintedDrawable(context, R.drawable.ic_plus_minus, tint));
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle's selected state is the only record of whether range buttons show;
                // updateRangeButtons reads it back.
                toggleButton.setSelected(!toggleButton.isSelected());
                updateRangeButtons();
            }
        });
        topRow.addView(toggleButton);

        // Views are built for disabled items too, because layoutGrid and showCurrentPage index every
        // entry of items.
        for (final ColorItem item : items) {
            // Disabled placeholders get a fixed title instead of a lookup of their key.
            String title;
            if (!item.enabled) {
                title = "A";
            } else {
                title = LocaleManager.getString2(context, item.key);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

            // Three containers per item are stored on the item so layoutGrid can move them between
            // grid shapes: labelLayout holds the title, sliderRow holds the slider followed by
            // extraLayout, and extraLayout can receive the range button.
            LinearLayout labelLay = new LinearLayout(context);
            labelLay.setOrientation(LinearLayout.HORIZONTAL);
            item.labelLayout = labelLay;
            LinearLayout sliderLay = new LinearLayout(context);
            sliderLay.setOrientation(LinearLayout.HORIZONTAL);
            sliderLay.setGravity(Gravity.CENTER_VERTICAL);
            item.sliderRow = sliderLay;
            LinearLayout buttonLay = new LinearLayout(context);
            buttonLay.setOrientation(LinearLayout.HORIZONTAL);
            item.extraLayout = buttonLay;

            // Item Title
            LinearLayout titleLay = new LinearLayout(context);
            titleLay.setOrientation(LinearLayout.HORIZONTAL);
            labelLay.addView(titleLay, lp);

            Button nameButton = ViewUtils.newCompatFrameView(context);
            nameButton.setText(title);
            nameButton.setSingleLine(true);
            nameButton.setEllipsize(TextUtils.TruncateAt.END);
            nameButton.setOnClickListener(new ItemClickListener(context, title, item));
            titleLay.addView(nameButton);
            item.nameButton = nameButton;

            // Item Slider
            LSlider slider = new LSlider(context);
            // Example: temperature gets a range of 3000 to 17000 with default 6500 and step base
            // 200, while saturation runs from 0 to 200 around 100.
            slider.setRangeWithDefault(item.minValue, item.defaultValue, item.maxValue);
            slider.setProgress(item.defaultValue);
            slider.setStepBase(item.stepBase);
            slider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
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
                    // Not filtered by byUser, so every change the slider reports, programmatic or
                    // not, is sent to the tuner on this item's channel.
                    applyColorTune(item.channel, progress);
                }

                @Override
                public String formatValue(int value) {
                    // Positive values get an explicit sign: 25 shows as "+25", -10 as "-10" and 0
                    // as "0".
                    return (value > 0 ? "+" : "") + value;
                }
            });
            item.slider = slider;
            item.sliderRow.addView(slider, lp);

            // extraLayout sits after the slider, so a range button that the table shape places
            // there appears to the slider's right.
            item.sliderRow.addView(item.extraLayout);

            // +- Button
            LRangeButton lRangeButton = new LRangeButton(context);
            lRangeButton.setIncDecAlwaysVisible(true);
            lRangeButton.setSlider(slider);
            // Kept hidden until the +/- toggle is selected (see updateRangeButtons).
            lRangeButton.setVisibility(View.GONE);
            // Not added to any parent here; layoutGrid places it in extraLayout or labelLayout,
            // depending on the grid shape.
            item.rangeButton = lRangeButton;
        }

        // ============ TableLayout Container =============
        tableContainer = new LinearLayout(context);
        rootLayout.addView(tableContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Subscribes this panel to event types 1, 4, 5 and 6 for its page key and layout id, the
        // four cases onEvent handles.
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 1, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 4, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 5, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 6, this);
    }

    private void applyColorTune(int channel, int value) {
        // The channel comes from ColorItem.channel, so reordering items does not change which
        // parameter a slider drives.
        getPhotoView().getColorTuner().setParameter(channel, value);
    }

    /**
     * Shows or hides every item's range button to match the toggle state.
     */
    private void updateRangeButtons() {
        boolean on = toggleButton.isSelected();
        int visibility = on ? View.VISIBLE : View.GONE;
        for (ColorItem item : items) {
            item.rangeButton.setVisibility(visibility);
        }
    }

    @Override
    public void onPause() {
        // Leaving the panel deselects the toggle and hides the range buttons, so they start hidden
        // on the next visit.
        toggleButton.setSelected(false);
        updateRangeButtons();
    }

    private void changePage(int direction) {
        // activePages counts slot positions, a page count rounded up and then multiplied by
        // columns, so pageStart wraps after the last partial page. Example: 7 active items and 2
        // columns give 4 pages and 8 slots; next from 6 goes to (6+2)%8 = 0, and previous from 0
        // goes to (0-2+8)%8 = 6.
        int activePages = activeCount / (columns) + (activeCount % (columns) != 0 ? 1 : 0);
        activePages *= columns;
        if (direction < 0) {
            // Adding activePages before the modulo keeps the result non-negative, since Java's %
            // keeps the sign of the left operand.
            pageStart = (pageStart - columns + activePages) % activePages;
        } else {
            pageStart = (pageStart + columns) % activePages;
        }
        showCurrentPage();
    }

    /**
     * The grid must be rebuilt before showCurrentPage, which reads the new table from tableContainer.
     */
    @Override
    public void onLayoutChanged(boolean toLand) {
        super.onLayoutChanged(toLand);
        layoutGrid(getContext(), toLand);
        showCurrentPage();
    }

    /**
     * Rebuilds the grid from scratch. It picks columns from the screen width in dp, resets to the
     * first page, creates a new TableLayout with one TableRow per item in items order, and moves
     * each item's existing views into it. Row index therefore equals item index, which
     * showCurrentPage depends on.
     */
    private void layoutGrid(Context context, boolean toTable) {
        int width = DisplayUtil.getScreenWidthDp(context);
        if (toTable) {
            // Width thresholds for this shape: below 720 dp gives 2 rows per page, below 880 dp
            // gives 3, and anything wider gives 4.
            if (width < 720) {
                columns = 2;
            } else if (width < 880) {
                columns = 3;
            } else {
                columns = 4;
            }
            pageStart = 0;
            // Previous is hidden when two pages' worth of rows covers every active item; for
            // example, 4 columns and 7 active items give 8 ≥ 7, so it is hidden.
            prevButton.setVisibility(columns * 2 >= activeCount ? View.GONE : View.VISIBLE);

            int paddingMedium = LocaleManager.getDimensionSize(context, R.dimen.tab_bottom_row_padding_bottom);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams lpC;

            TableLayout mainGrid = new TableLayout(context);
            for (ColorItem item : items) {
                TableRow row = new TableRow(context);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, paddingMedium, 0, 0);
                mainGrid.addView(row, new TableLayout.LayoutParams());
                // The label goes in table column 0 and the slider row in column 1, which is made
                // stretchable below so the sliders take the remaining width.
                lpC = new TableRow.LayoutParams(0);
                item.nameButton.setLayoutParams(lp);
                // detachFromParent is needed because after a rebuild these views still belong to
                // the previous grid, and Android refuses to add a view that already has a parent.
                row.addView(ViewUtils.detachFromParent(item.labelLayout), lpC);
                // In this shape the range button sits in extraLayout, to the right of the slider.
                item.extraLayout.addView(ViewUtils.detachFromParent(item.rangeButton));
                lpC = new TableRow.LayoutParams(1);
                row.addView(ViewUtils.detachFromParent(item.sliderRow), lpC);
                item.slider.setLabelGravity(Gravity.TOP);
            }
            mainGrid.setColumnStretchable(1, true);

            // showCurrentPage expects the table to be the container's only child, at index 0.
            tableContainer.removeAllViews();
            tableContainer.addView(mainGrid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        } else {
            // Narrower thresholds for the other shape: below 520 dp gives 2, below 640 dp gives 3,
            // and anything wider gives 4.
            if (width < 520) {
                columns = 2;
            } else if (width < 640) {
                columns = 3;
            } else {
                columns = 4;
            }
            pageStart = 0;
            prevButton.setVisibility(columns * 2 >= activeCount ? View.GONE : View.VISIBLE);

            int paddingMedium = LocaleManager.getDimensionSize(context, R.dimen.tab_bottom_row_spacing_landscape);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = paddingMedium;
            LinearLayout.LayoutParams lpFill = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams lpC;

            TableLayout mainGrid = new TableLayout(context);
            for (ColorItem item : items) {

                TableRow row = new TableRow(context);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, paddingMedium, 0, paddingMedium);
                mainGrid.addView(row, new TableLayout.LayoutParams());

                // Each row has a single vertical cell in column 0, which is stretched below, with
                // the title line above the slider row.
                LinearLayout itemRow = new LinearLayout(context);
                itemRow.setOrientation(LinearLayout.VERTICAL);
                lpC = new TableRow.LayoutParams(0);
                row.addView(itemRow, lpC);

                LinearLayout titleLay = new LinearLayout(context);
                titleLay.setOrientation(LinearLayout.HORIZONTAL);

                item.nameButton.setLayoutParams(lp);
                // Here the range button joins the title line instead of extraLayout.
                item.labelLayout.addView(ViewUtils.detachFromParent(item.rangeButton));

                titleLay.addView(ViewUtils.detachFromParent(item.labelLayout), lpFill);
                itemRow.addView(titleLay, lpFill);

                itemRow.addView(ViewUtils.detachFromParent(item.sliderRow), lpFill);
                item.slider.setLabelGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

            }
            mainGrid.setColumnStretchable(0, true);

            tableContainer.removeAllViews();
            tableContainer.addView(mainGrid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

    }

    /**
     * Hides every row outside [pageStart, pageStart + columns). Rows inside that range are VISIBLE
     * for enabled items and INVISIBLE for disabled ones, so a placeholder still takes up space on
     * its page.
     */
    final void showCurrentPage() {
        // Show only the rows of the current page
        View child = tableContainer.getChildAt(0);
        // Null before the first layoutGrid call, in which case only the page label is updated.
        if (child != null) {
            TableLayout tl = (TableLayout) child;
            int count = tl.getChildCount();
            int visibility;
            View view;
            for (int a = 0; a < count; a++) {
                visibility = View.GONE;
                view = tl.getChildAt(a);
                if (a >= pageStart && a < pageStart + columns) {
                    // a indexes both the table rows and items, which holds because layoutGrid adds
                    // one row per item in items order.
                    if (items[a].enabled) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                }
                view.setVisibility(visibility);
            }
        }

        // Update Page numbers
        int pages = activeCount / (columns) + (activeCount % (columns) != 0 ? 1
                : 0);
        // Pages are active items divided by columns, rounded up, and the current page is pageStart
        // / columns + 1; for example, 7 items, 3 columns and pageStart 3 show " 2/3 ".
        pageLabel.setText(" " + (pageStart / columns + 1) + "/" + pages + " ");
    }

    @Override
    public void onEvent(ToolEvent event) {
        super.onEvent(event);
        boolean visibleRange;
        switch (event.type) {
            case 1:
                // Type 1 sets up the action bar and titles, then also runs the type 4 reset below.
                setActionState(true, true);

                setPageTitles(LocaleManager.getString2(getContext(), 433), getPhotoView().getImageInfo().getName());
                // falls through to reset the controls

            case 4:
                // Reset: back to the first page, range buttons hidden, every slider at its
                // default, and apply disabled until a later type 6 event finds a changed slider.
                pageStart = 0;
                showCurrentPage();
                toggleButton.setSelected(false);
                updateRangeButtons();
                for (ColorItem item : items) {
                    item.slider.setProgress(item.defaultValue);
                }
                setRightButtonEnabled(false);
                return;

            case 5:
                int lastValue = event.value;
                setZoom(lastValue);
                return;

            case 6:
                // Apply is enabled as soon as any slider in items, placeholder or not, differs
                // from its item's default.
                visibleRange = false;
                for (ColorItem item : items) {
                    if (item.slider.getProgress() != item.defaultValue) {
                        visibleRange = true;
                        break;
                    }
                }
                setRightButtonEnabled(visibleRange);
                return;
        }
    }

    /**
     * Opens the range dialog for one item when its title is tapped; the title passed is the same
     * text shown on the button.
     */
    class ItemClickListener implements View.OnClickListener {

        ColorItem item;
        String title;
        Context context;

        public ItemClickListener(Context context, String title, ColorItem item) {
            this.context = context;
            this.title = title;
            this.item = item;
        }

        @Override
        public void onClick(View v) {

            // A fresh accessor on each tap connects the dialog to this item's slider.
            RangeDialog.showRangeDialog(context, title, new ItemValueAccessor(this));

        }
    }

    /**
     * Adapts one item to the dialog: value, minimum and maximum are read from and written to the
     * item's slider, while the default comes from the item itself.
     */
    class ItemValueAccessor implements RangeDialog.RangeSource {
        final ItemClickListener lItemClickListener;

        ItemValueAccessor(final ItemClickListener lItemClickListener) {
            this.lItemClickListener = lItemClickListener;
        }

        @Override
        public int getDefaultValue() {
            return lItemClickListener.item.defaultValue;
        }

        @Override
        public void setValue(int value) {
            lItemClickListener.item.slider.setProgress(value);
        }

        @Override
        public int getMax() {
            return lItemClickListener.item.slider.getMax();
        }

        @Override
        public int getValue() {
            return lItemClickListener.item.slider.getProgress();
        }

        @Override
        public String formatValue(int value) {
            // Plain number with no "+" sign, unlike the slider's own formatValue.
            return "" + value;
        }

        @Override
        public int getMin() {
            return lItemClickListener.item.slider.getMin();
        }
    }

    class SortClickListener implements View.OnClickListener {
        Context context;
        ColorPanel panel;

        SortClickListener(ColorPanel panel, Context context) {
            this.panel = panel;
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            // The dialog receives the panel's live items array and a SortRunnable, which persists
            // and redisplays whatever order items then holds.
            ItemOrder.showReorderDialog(context, panel.items, new SortRunnable(this));
        }
    }

    class SortRunnable implements Runnable {
        final SortClickListener lSortClickListener;

        SortRunnable(final SortClickListener lSortClickListener) {
            this.lSortClickListener = lSortClickListener;
        }

        @Override
        public void run() {
            // Save key order
            String order = ItemOrder.joinNames(lSortClickListener.panel.items);
            SettingsStore.getInstance().putString(lSortClickListener.panel.getPageKey() + "." + KEY_COLOR_ORDER, order);
            // The grid must be rebuilt because row order comes from items. layoutGrid also resets
            // pageStart to 0, which is why showCurrentPage follows it.
            lSortClickListener.panel.layoutGrid(lSortClickListener.context, lSortClickListener.panel.isHostReady());
            lSortClickListener.panel.showCurrentPage();
        }
    }

    /**
     * One adjustment: its fixed settings plus the views buildUi creates for it, which layoutGrid
     * later moves between layouts.
     */
    public static class ColorItem {

        /**
         * channel selects the tuner parameter, and key is passed to LocaleManager.getString2 for
         * the title.
         */
        public int id, channel, key, minValue, maxValue, defaultValue, stepBase;
        /**
         * Used as the key for this item's value in presets.
         */
        public String name;
        public Button nameButton;
        public LSlider slider;
        public boolean enabled = true;
        public LRangeButton rangeButton;
        public LinearLayout labelLayout, sliderRow, extraLayout;

        public ColorItem(int id, int channel, int key, String name, int minValue,
                int maxValue, int defaultValue, int stepBase) {
            this.id = id;
            this.channel = channel;
            this.key = key;
            this.name = name;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.defaultValue = defaultValue;
            this.stepBase = stepBase;
            labelLayout = null;
            sliderRow = null;
            extraLayout = null;
            nameButton = null;
            slider = null;
            rangeButton = null;
        }

        /**
         * Disabled placeholder: empty name, key 0, and a range of 0 to 100 with default 0. It
         * still gets views and a table row but is never made visible.
         */
        public ColorItem(int id) {
            enabled = false;
            this.id = id;
            channel = 0;
            key = 0;
            name = "";
            minValue = 0;
            maxValue = 100;
            defaultValue = 0;
            stepBase = 0;
            labelLayout = null;
            sliderRow = null;
            extraLayout = null;
            nameButton = null;
            slider = null;
            rangeButton = null;
        }
    }

}
