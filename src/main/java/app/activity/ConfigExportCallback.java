/*
 * Receives the destination URI for a settings export and starts the write: one results array is
 * shared by ConfigExportRunnable, which fills it through writeConfig, and
 * ConfigExportDialogCallback, which shows it.
 */
package app.activity;

import android.net.Uri;

import lib.ui.widget.LoadingDialog;

class ConfigExportCallback implements BackupActivity.UriCallback {
    final BackupActivity activity;
    /**
     * Holds the title from exportConfig, used for the result dialog.
     */
    final String path;

    ConfigExportCallback(BackupActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public void onUriPicked(final Uri fileUri) {
        // Decide message to show on the dialog resultView
        final String[] results = new String[]{null, null};

        // Create a loading dialog
        LoadingDialog dialog = new LoadingDialog(this.activity);
        dialog.setCancelListener(new ConfigExportDialogCallback(this, results));

        // Start loading
        dialog.runWithDelay(new ConfigExportRunnable(this, fileUri, results));
    }
}
