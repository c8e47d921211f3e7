/*
 * Turns the filter picker's choice into a new step: it closes the picker, builds the ImageSaveTask
 * for the chosen index, wraps it in a fresh TaskHistoryPage and opens that page's dialog. The
 * chain's session points at the new page before the dialog opens, and the row is added only when
 * FilterAddCallback gets a true result.
 */
package app.activity;

import android.content.Context;
import android.widget.LinearLayout;
import lib.ui.widget.MessageDialog;

class FilterTypeListener implements MessageDialog.ChoiceListener {

    final FilterChain chain;
    final Context context;
    final String[] labels;
    final LinearLayout container;

    FilterTypeListener(FilterChain chain, Context context, String[] labels, LinearLayout linearLayout) {
        this.chain = chain;
        this.context = context;
        this.labels = labels;
        this.container = linearLayout;
    }

    @Override
    public void onChoiceSelected(MessageDialog dialog, int which) {
        dialog.dismiss3();
        ImageSaveTask task = null;
        // Each index matches a label in the picker's order, and that label goes in as the third
        // argument. Indices 3 to 6 all build FilterListEffect and differ only in the filter list
        // passed in.
        if (which == 0) {
            task = new ColorValuesFilter(this.context, "Color", labels[which]);
        } else if (which == 1) {
            task = new ColorCurveFilterView(this.context, "Filter.Color.Curve", labels[which]);
        } else if (which == 2) {
            task = new ColorCurveFilter(this.context, "Filter.Color.Level", labels[which]);
        } else if (which == 3) {
            task = new FilterListEffect(this.context, "Filter.Effect", labels[which], app.filter.color.FilterFactory.createFilters(this.context));
        } else if (which == 4) {
            task = new FilterListEffect(this.context, "Filter.Effect2", labels[which], app.effect.transform.FilterFactory.createFilters(this.context));
        } else if (which == 5) {
            task = new FilterListEffect(this.context, "Filter.Frame", labels[which], app.effect.overlay.FilterFactory.createFilters(this.context));
        } else if (which == 6) {
            task = new FilterListEffect(this.context, "Filter.Correction", labels[which], app.filter.portrait.CorrectionEffect.getLightFilters(this.context));
        } else if (which == 7) {
            task = new ImageEffectTask(this.context, "Denoise", labels[which], app.filter.preset.FilterPresets.createDefaultPresets(this.context));
        } else if (which == 8) {
            task = new ObjectModeEditor(this.context, "Object", labels[which]);
        } else if (which == 9) {
            task = new RotateFilter(this.context, "Rotation", labels[which]);
        } else if (which == 10) {
            task = new StraightenFilter(this.context, "Straighten", labels[which]);
        } else if (which == 11) {
            task = new CropTool(this.context, "Crop", labels[which]);
        } else if (which == 12) {
            task = new FitResizeEffect(this.context, "Fit", labels[which]);
        }

        // An index outside 0 to 12 leaves task null, so no dialog opens and session is unchanged.
        if (task != null) {
            TaskHistoryPage page = new TaskHistoryPage((BaseActivity) this.context);
            page.setHost(task);
            // Set before the dialog is shown, so results from activities it starts reach this new
            // page.
            this.chain.session = page;
            page.showHistoryDialog(new FilterAddCallback(this, page));
        }
    }
}
