/*
 * Cancel listener of the preset export loading dialog: it passes the shared results array to
 * showResult, titled with the parent's path field, so the outcome or error of writePresets is
 * shown.
 */
package app.activity;

import lib.ui.widget.LoadingDialog;

class PresetExportDialogCallback implements LoadingDialog.OnCancelListener {
    final PresetExportCallback parent;
    final String[] results;

    PresetExportDialogCallback(PresetExportCallback parent, String[] results) {
        this.parent = parent;
        this.results = results;
    }

    @Override
    public void onCancel(LoadingDialog dialog) {
        this.parent.activity.showResult(this.parent.path, this.results);
    }
}
