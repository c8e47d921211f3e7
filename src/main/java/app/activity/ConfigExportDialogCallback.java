/*
 * Cancel listener of the config export loading dialog: it passes the shared results array to
 * showResult, titled with the parent's path field, so the outcome or error of writeConfig is
 * shown.
 */
package app.activity;

import lib.ui.widget.LoadingDialog;

class ConfigExportDialogCallback implements LoadingDialog.OnCancelListener {
    final ConfigExportCallback parent;
    final String[] results;

    ConfigExportDialogCallback(ConfigExportCallback parent, String[] results) {
        this.parent = parent;
        this.results = results;
    }

    @Override
    public void onCancel(LoadingDialog dialog) {
        this.parent.activity.showResult(this.parent.path, this.results);
    }
}
