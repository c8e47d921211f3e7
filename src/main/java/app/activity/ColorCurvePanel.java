/*
 * Builds and drives the color-curve editing page: buildUi assembles a collapsible histogram area,
 * a toolbar of channel, preset and menu buttons, and a CurveController overlay, then registers the
 * panel for five photo-view event types. On event type 1 the page restores the saved point counts
 * and histogram visibility, resets the CurveFilter session to the bitmap size and runs it through
 * applyCurveFilter. That method installs the filter on the photo view and feeds the session's
 * "histogram" extra to the nested HistogramView. Event type 11 re-runs the session with a new
 * color map, and event type 2 detaches the overlay. onLayoutChanged moves the histogram view
 * between the middle and bottom layouts according to orientation.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.guru.rummy.R;

import app.activity.imageoptions.CellGrid;
import app.activity.imageoptions.PresetDialog;
import app.editor.CurveController;
import app.editor.ToolEvent;
import base.editor.result.HistogramResult;
import base.settings.SettingsStore;
import app.filter.ImageFilter;
import app.filter.histogram.CurveFilter;
import app.storage.StorageUtils;
import app.filesaver.Template;
import lib.exception.LException;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ColorCurvePanel extends BaseEditPanel {
    /**
     * A single CurveFilter session shared by the event handlers and applyCurveFilter; it is reset
     * before each run.
     */
    private ImageFilter curveSession;

    private CurveController curveController;

    private LinearLayout histogramContainer;
    private ImageButton expandButton;
    private ImageButton collapseButton;
    private LinearLayout histogramPanel;
    private HistogramView histogramView;
    private LinearLayout.LayoutParams histogramParams;

    private CellGrid toolbar;
    private Button[] channelButtons;
    private ImageButton presetButton;
    private ImageButton menuButton;

    /**
     * Mirrors the middle layout's gravity: true means top-aligned with the collapse button shown,
     * false means bottom-aligned with the expand button shown.
     */
    private boolean expanded = false;

    /**
     * Maps toolbar button index to controller channel id, so the first button "RGB" selects
     * channel 3 and the R, G and B buttons select 0, 1 and 2; channelNames must stay parallel to
     * this array.
     */
    private int[] channelOrder = new int[]{3, 0, 1, 2};
    private String[] channelNames = new String[]{"RGB", "R", "G", "B"};

    public ColorCurvePanel(PhotoEditLayout host) {
        super(host);

        buildUi(getContext());
    }

    /**
     * Derives expanded from the controller value with a 0.5 threshold, e.g. 0.3 collapses and 0.7
     * expands, and touches the layout only when the state actually flips.
     */
    private void updateExpandState() {
        if (curveController.getValue() < 0.5f) {
            if (expanded) {
                expanded = false;
                updateToggleState();
            }
        } else {
            if (!expanded) {
                expanded = true;
                updateToggleState();
            }
        }
    }

    /**
     * With change true, this flips the current visibility and persists it under
     * "<pageKey>.HistogramVisible"; with false, it restores the stored value (visible by default)
     * without writing it back. The two arrow icons are swapped to match the new state.
     */
    private void setHistogramVisible(boolean change) {
        boolean show;

        if (change) {
            show = histogramPanel.getVisibility() != View.VISIBLE;
        } else {
            show = SettingsStore.getInstance().getBoolean(
                    getPageKey() + ".HistogramVisible", true);
        }

        if (show) {
            histogramPanel.setVisibility(View.VISIBLE);
            expandButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(
                    getContext(), R.drawable.ic_arrow_down));
            collapseButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(
                    getContext(), R.drawable.ic_arrow_up));
        } else {
            histogramPanel.setVisibility(View.GONE);
            expandButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(
                    getContext(), R.drawable.ic_arrow_up));
            collapseButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(
                    getContext(), R.drawable.ic_arrow_down));
        }

        if (change) {
            SettingsStore.getInstance().putBoolean(
                    getPageKey() + ".HistogramVisible", show);
        }
    }

    /**
     * The session is applied through a LoadingDialog with a delay, and its "histogram" extra is
     * read only after setFilter returns. A LException shows an error dialog and leaves the
     * previous histogram in place, while cancelling re-evaluates the expand state.
     */
    private void applyCurveFilter() {
        LoadingDialog task = new LoadingDialog(getContext());
        task.setCancelListener(new LoadingDialog.OnCancelListener() {
            @Override
            public void onCancel(LoadingDialog dialog) {
                updateExpandState();
            }
        });
        task.runWithDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    getPhotoView().setFilter(curveSession);
                    histogramView.setHistogramData((long[][]) curveSession.getExtra("histogram"));
                } catch (LException e) {
                    ErrorDialog.show(getContext(), 39, null, e);
                }
            }
        });
    }

    /**
     * Builds a popup with three actions (id 0 resets, id 1 applies the default curve to the
     * current channel, id 2 imports a curves file), then a separator and an embedded panel of
     * point-count buttons.
     */
    private void showOptionsMenu() {
        final Context context = getContext();

        final OverflowPopup popup = new OverflowPopup(context);
        OverflowPopup.ItemClickListener listener = new OverflowPopup.ItemClickListener() {
            @Override
            public void onItemClick(OverflowPopup menu, int id) {
                if (id == 0) {
                    curveController.reset();
                } else if (id == 1) {
                    curveController.applyDefaultCurve(curveController.getChannel());
                } else if (id == 2) {
                    // Remembers, per page, the directory of the last picked local file; it
                    // defaults to the external storage path.
                    final String key = getPageKey() + ".ImportFile.CurvesDir";
                    String dir = SettingsStore.getInstance().getString(
                            key, StorageUtils.getExternalPath((String) null));
                    FilePicker.pickFileOrUri((BaseActivity) getContext(),
                            dir, "\\.acv$",
                            "application/*", getPageKey() + ".CurvesUri",
                            new FilePicker.UriCallback() {
                        @Override
                        public void onResult(Uri uri) {
                            String title;
                            // Only file: URIs carry a real path, so only they update the
                            // remembered directory, and a file with no parent stores "/". Other
                            // schemes get their title from StorageUtils.getDisplayName.
                            if ("file".equals(uri.getScheme())) {
                                String filePath = uri.getPath();
                                File file = new File(filePath);
                                title = file.getName();

                                File parent = file.getParentFile();
                                SettingsStore.getInstance().putString(key,
                                        parent != null ? parent.getAbsolutePath() : "/");
                            } else {
                                title = StorageUtils.getDisplayName(context, uri);
                            }

                            // The file name or display name is inserted into the error text when
                            // the controller cannot load the curves.
                            if (!curveController.loadCurves(getContext(), uri)) {
                                Template template = new Template(
                                        LocaleManager.getString2(context, 453));
                                template.setValue("filename", title);
                                ErrorDialog.show(getContext(), template.render(), null, null);
                            }
                        }
                    });
                }
            }
        };

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);

        TextView label = ViewUtils.newGravityTextView(context, Gravity.CENTER_VERTICAL);
        label.setText(LocaleManager.getString2(context, 450));
        label.setPadding(0, 0, 0, LocaleManager.dpToPx(context, 8));
        panel.addView(label);

        // Each button's tag holds its point count. The popup is dismissed first, and the count
        // string is persisted only when setPointCount reports a change.
        View.OnClickListener pointClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismissPopup();

                Object tag = view.getTag();
                if (tag instanceof Integer) {
                    int pointCount = (Integer) tag;
                    if (curveController.setPointCount(curveController.getChannel(), pointCount)) {
                        SettingsStore.getInstance().putString(
                                getPageKey() + ".NumberOfPoints", curveController.getPointCountsString());
                    }
                }
            }
        };
        int maxC = 3;
        int maxPoints = 7;
        int minPoints = 2;
        // Clamps the current channel's point count into 2..7 so exactly one button shows as
        // selected, e.g. 9 selects the 7 button and 0 selects the 2 button.
        int currentPoints = Math.min(Math.max(
                curveController.getPointCount(curveController.getChannel()), minPoints), maxPoints);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        LinearLayout row = null;
        // Point count buttons, laid out in rows of maxC
        for (int i = minPoints, col = maxC; i <= maxPoints; i++, col++) {
            // col starts at maxC, so the first pass always opens a row; counts 2..7 yield six
            // buttons in two rows of three, with col reset to 0 at each new row.
            if (row == null || col >= maxC) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_HORIZONTAL);
                panel.addView(row);
                col = 0;
            }

            Button button = ViewUtils.newCompatFrameView(context);
            button.setText("" + i);
            button.setTag(i);
            button.setSelected(i == currentPoints);
            button.setOnClickListener(pointClickListener);
            row.addView(button, lp);
        }

        // The embedded panel is the last item, so the point buttons appear below the three actions
        // and the separator.
        popup.showItemMenu(
                new OverflowPopup.MenuItem2[]{
                        new OverflowPopup.MenuItem2(0, LocaleManager.getString2(context, 448)),
                        new OverflowPopup.MenuItem2(1, LocaleManager.getString2(context, 449)),
                        new OverflowPopup.MenuItem2(2, LocaleManager.getString2(context, 451)),
                        new OverflowPopup.MenuItem2(),
                        new OverflowPopup.MenuItem2(panel)
                },
                1,
                -1,
                listener
        );
        // Placement depends on host state: below the menu button, above it when the panel sits at
        // the top, otherwise dropped from the menu button and lifted by three button heights.
        if (isHostReady()) {
            popup.showBelow(menuButton);
        } else if (isPanelAtTop()) {
            popup.showAboveAt(menuButton, menuButton.getWidth(), -menuButton.getHeight() * 3);
        } else {
            popup.showDropDown(menuButton, 2, 36,
                    0, -menuButton.getHeight() * 3, true);
        }
    }

    /**
     * Highlights the button whose mapped channel equals the controller's channel, e.g. channel 0
     * selects "R" at index 1, and redraws the histogram with that channel on top.
     */
    private void updateChannelButtons() {
        int channel = curveController.getChannel();
        for (int i = 0; i < channelButtons.length; i++) {
            channelButtons[i].setSelected(channelOrder[i] == channel);
        }
        histogramView.setSelectedChannel(channel);
        histogramView.postInvalidate();
    }

    /**
     * TOP gravity pairs with the collapse button and BOTTOM with the expand button, so only one of
     * the two is ever visible.
     */
    private void updateToggleState() {
        if (expanded) {
            getMiddleLayout().setGravity(Gravity.TOP);
            expandButton.setVisibility(View.GONE);
            collapseButton.setVisibility(View.VISIBLE);
        } else {
            getMiddleLayout().setGravity(Gravity.BOTTOM);
            expandButton.setVisibility(View.VISIBLE);
            collapseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The histogram view is detached first because an Android view can have only one parent. In
     * portrait it goes into the collapsible panel at fixed dimensions; in landscape that container
     * is hidden and the view is appended full width to the bottom layout with an 8 dp top margin.
     * The one histogramParams object is mutated in place for both cases.
     */
    @Override
    public void onLayoutChanged(boolean portrait) {
        super.onLayoutChanged(portrait);

        Context context = getContext();
        ViewUtils.detachFromParent(histogramView);
        if (portrait) {
            histogramContainer.setVisibility(View.VISIBLE);

            histogramParams.width = LocaleManager.getDimensionSize(context,
                    R.dimen.color_curve_histogram_width);
            histogramParams.height = LocaleManager.getDimensionSize(context,
                    R.dimen.color_curve_histogram_height);
            histogramParams.topMargin = 0;

            histogramPanel.addView(histogramView, histogramParams);
        } else {
            histogramContainer.setVisibility(View.GONE);

            histogramParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            histogramParams.height = LocaleManager.getDimensionSize(context,
                    R.dimen.color_curve_histogram_height);
            histogramParams.topMargin = LocaleManager.dpToPx(context, 8);

            getBottomLayout().addView(histogramView, histogramParams);
        }

        toolbar.arrangeCells(portrait);
    }

    /**
     * Editing is allowed only while isActionReady is false.
     */
    @Override
    public boolean canEdit() {
        return !isActionReady();
    }

    /**
     * Horizontal padding is zeroed while the widget's own vertical padding is kept, so labels get
     * the full cell width on a single line.
     */
    private Button createTextButton(Context context, String text) {
        Button button = ViewUtils.newCompatFrameView(context);
        button.setText(text);
        button.setSingleLine(true);
        button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
        return button;
    }

    private ImageButton createIconButton(Context context, int icon, ColorStateList tint) {
        ImageButton button = ViewUtils.newPlainCompatViewH(context);
        button.setImageDrawable(LocaleManager.getTintedDrawable(context, icon, tint));
        button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
        return button;
    }

    /**
     * Order matters here. The controller needs the photo view, and the middle layout and both
     * toggle buttons must exist before updateToggleState runs. histogramView is created afterwards
     * and gets a parent only in onLayoutChanged.
     */
    private void buildUi(final Context context) {
        setActionParams(
                R.drawable.ic_menu_apply,
                LocaleManager.getString2(context, 49),
                new Runnable() {
                    @Override
                    public void run() {
                        loadPhoto((String) null);
                    }
                }
        );

        curveController = new CurveController(getPhotoView());

        histogramContainer = new LinearLayout(context);
        histogramContainer.setOrientation(LinearLayout.VERTICAL);
        histogramContainer.setGravity(Gravity.RIGHT);
        getMiddleLayout().setOrientation(LinearLayout.HORIZONTAL);
        getMiddleLayout().setGravity(Gravity.BOTTOM);
        getMiddleLayout().addView(histogramContainer, new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Expand and collapse both call setHistogramVisible(true), which toggles, so either button
        // flips the panel and persists the choice.
        expandButton = ViewUtils.newPlainCompatViewH(context);
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHistogramVisible(true);
            }
        });
        histogramContainer.addView(expandButton, new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        histogramPanel = new LinearLayout(context);
        histogramPanel.setOrientation(LinearLayout.VERTICAL);
        histogramPanel.setGravity(Gravity.RIGHT);
        histogramContainer.addView(histogramPanel, new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        collapseButton = ViewUtils.newPlainCompatViewH(context);
        collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHistogramVisible(true);
            }
        });
        histogramContainer.addView(collapseButton, new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        expanded = false;
        updateToggleState();

        histogramView = new HistogramView(context);
        histogramView.setBackgroundColor(0xff000000);
        int padding = LocaleManager.getDimensionSize(context,
                R.dimen.color_curve_histogram_padding
        );
        histogramView.setPadding(padding, padding, padding, padding);

        histogramParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // The session is created once here and reused each time the page opens.
        curveSession = new CurveFilter(context,
                "LColorCurveFilter", "Color Curve");

        ColorStateList tint = LocaleManager.getIconTintColor(context);
        ArrayList<View> buttons = new ArrayList<>();

        // Each channel button captures its index; a click sets the mapped channel, refreshes the
        // highlights and re-evaluates the expand state.
        channelButtons = new Button[channelOrder.length];
        for (int i = 0; i < channelOrder.length; i++) {
            Button button = createTextButton(context, channelNames[i]);
            final int index = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    curveController.setChannel(channelOrder[index]);
                    updateChannelButtons();
                    updateExpandState();
                }
            });
            buttons.add(button);
            channelButtons[i] = button;
        }

        presetButton = createIconButton(context, R.drawable.ic_preset, tint);
        presetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Presets are kept under "Filter.Color.Curve.Values"; the dialog receives the
                // current values, and a chosen preset is applied to the controller.
                new PresetDialog(context, "Filter.Color.Curve.Values")
                        .showPresetDialog(new PresetDialog.PresetSelectListener() {
                            @Override
                            public void onPresetSelected(SettingsStore.FilterValues preset) {
                                curveController.applyValues(preset);
                            }
                        }, curveController.getValues());
            }
        });
        buttons.add(presetButton);

        menuButton = createIconButton(context, R.drawable.ic_menu, tint);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionsMenu();
            }
        });
        buttons.add(menuButton);

        toolbar = new CellGrid(context, buttons, 1, 2);
        getBottomLayout().addView(toolbar, new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The panel listens for event types 1, 2, 5, 7 and 11, which are exactly the cases onEvent
        // handles after passing each event to the base class.
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 1, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 2, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 5, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 7, this);
        getPhotoView().addEventListener(getPageKey(), getLayoutId(), 11, this);
    }

    @Override
    public void onEvent(ToolEvent event) {
        super.onEvent(event);

        switch (event.type) {
            // Event type 5 forwards its value to setZoom.
            case 5: {
                setZoom(event.value);
                break;
            }
            // Event type 1 prepares the page. The right button stays disabled until an event of
            // type 7 reports a changed session. The session is reset, sized to the bitmap and
            // flagged "initHistogram" before the first run.
            case 1: {
                setActionState(true, true);
                setPageTitles(
                        LocaleManager.getString2(getContext(), 441),
                        getPhotoView().getImageInfo().getName()
                );

                // An empty string is passed when no point counts have been saved.
                curveController.applySavedPoints(SettingsStore.getInstance().getString(
                        getPageKey() + ".NumberOfPoints", ""));
                getPhotoView().setOverlayController(curveController);

                setHistogramVisible(false);
                updateChannelButtons();
                setRightButtonEnabled(false);

                curveSession.reset();
                curveSession.setSize(getPhotoView().getBitmapWidth(),
                        getPhotoView().getBitmapHeight());
                curveSession.setExtra("initHistogram", true);

                applyCurveFilter();
                break;
            }
            case 2: {
                getPhotoView().setOverlayController(null);
                curveController.clear();
                break;
            }
            // Only results with status 0 are used: the session is reset first, then given the
            // result's color map and run again.
            case 11: {
                HistogramResult result = (HistogramResult) event.data;
                if (result.getStatus() == 0) {
                    curveSession.reset();
                    curveSession.setExtra("colorMap", result.getColorMap());
                    applyCurveFilter();
                }
                break;
            }
            // The right button is enabled exactly when the session reports a change.
            case 7: {
                setRightButtonEnabled(curveSession.isChanged());
                break;
            }
        }
    }

    @Override
    public String getPageKey() {
        return "Filter.Color.Curve";
    }

    @Override
    public int getLayoutId() {
        return 4;
    }

    /**
     * Draws per-channel bar histograms. curves holds each bin's bar top as a fraction of height,
     * and it is replaced together with histogramData under the object lock that onDraw also holds.
     */
    private static class HistogramView extends View {
        private float[][] curves;
        private long[][] histogramData;
        private final Path curvePath = new Path();
        /**
         * The drawing order of the four channels; the last entry is drawn on top.
         */
        private int[] channelOrder = new int[]{0, 1, 2, 3};
        private int selectedChannel = 0;
        private final Paint paint;

        public HistogramView(Context context) {
            super(context);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(LocaleManager.dpToPx(context, 1));
            this.paint = paint;
        }

        // Reorders the drawing order so that the selected channel is drawn last (on top)
        public synchronized void setSelectedChannel(int channel) {
            this.selectedChannel = channel;

            // Copies every other channel in ascending order and then appends the selected one,
            // e.g. channel 2 gives {0, 1, 3, 2}. A channel outside 0..3 fills all four slots, so
            // it is never appended.
            int index = 0;
            for (int c = 0; c < channelOrder.length; c++) {
                if (c != selectedChannel) {
                    channelOrder[index] = c;
                    index++;
                }
            }
            if (index < channelOrder.length) {
                channelOrder[index] = selectedChannel;
            }
        }

        /**
         * Nothing is drawn until data arrives. A grey border covers the whole view, then drawing
         * is translated by the padding, the size is reduced by it, and each of the 256 bins gets a
         * width of pw.
         */
        @Override
        protected synchronized void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (histogramData == null) {
                return;
            }

            int paddingLeft = getPaddingLeft();
            int paddingTop = getPaddingTop();
            int paddingRight = getPaddingRight();
            int paddingBottom = getPaddingBottom();
            int width = getWidth();
            int height = getHeight();

            paint.setColor(0xff808080);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(0, 0, width - 1, height - 1, paint);
            paint.setStyle(Paint.Style.FILL);

            canvas.translate(paddingLeft, paddingTop);
            height -= paddingTop + paddingBottom;
            width -= paddingLeft + paddingRight;
            float pw = width / 256f;
            for (int ch = 0; ch < channelOrder.length; ch++) {
                int channel = channelOrder[ch];
                float[] hist = curves[channel];

                // Channels 0, 1 and 2 shift 0xff0000 right by 0, 8 and 16 bits, giving red, green
                // and blue, and channel 3 is white. Unselected channels get alpha 0x90, so the
                // selected one, drawn last at full alpha, stands out.
                int color = ((channel < 3 ? 0xff0000 >> (channel * 8) : 0xffffff));
                paint.setColor(color | (channel != selectedChannel ? 0x90000000: 0xff000000));
                curvePath.reset();
                float x = 0;
                for (int i = 0; i < 256; i++) {
                    // A value of 1 marks an empty bin, so no rect is added. Otherwise the bar runs
                    // from height*hist[i] to the bottom, e.g. 0.25 on a 200 px area spans y 50 to
                    // 200.
                    if (hist[i] != 1f) {
                        curvePath.addRect(x, height * hist[i], x + pw, height, Path.Direction.CW);
                    }
                    x += pw;
                }

                canvas.drawPath(curvePath, paint);
            }
        }

        /**
         * A null histogram is ignored. Otherwise four channel arrays are expected, and the sorted
         * copy is read at indices 241..255, so each channel needs 256 bins.
         */
        public void setHistogramData(long[][] histogram) {
            if (histogram == null) {
                return;
            }

            // Scale by the average of the 15 largest bins, so a few peaks don't flatten the rest
            long[] max = new long[4];
            for (int i = 0; i < 4; i++) {
                // Cloning before the sort keeps the caller's bin order intact; the top 15 entries
                // are then averaged, e.g. a sum of 30000 gives 2000.
                long[] values = histogram[i].clone();
                Arrays.sort(values);

                long sum = 0;
                for (int v = 0; v < 15; v++) {
                    sum += values[255 - v];
                }

                max[i] = sum / 15;
            }
            // Only channels 0 to 2 set the scale, which is also applied to channel 3; the floor of
            // 1 prevents division by zero on an all-empty histogram.
            long maxAvg = Math.max(max[0], Math.max(max[1], max[2]));
            maxAvg = Math.max(maxAvg, 1);

            float[][] curves = new float[4][];
            for (int i = 0; i < 4; i++) {
                float[] hist = new float[256];
                for (int j = 0; j < 256; j++) {
                    // Converts each count into a bar-top fraction, e.g. 500 against a scale of
                    // 2000 gives 0.75, a bar over the bottom quarter; counts at or above the scale
                    // give 0, a full-height bar.
                    hist[j] = 1f - Math.min(1f, (float) histogram[i][j] / maxAvg);
                }
                curves[i] = hist;
            }

            // Both fields are swapped under the lock so onDraw never pairs old data with new
            // curves; postInvalidate allows this call from a non-UI thread.
            synchronized (this) {
                this.histogramData = histogram;
                this.curves = curves;
            }

            postInvalidate();
        }
    }
}
