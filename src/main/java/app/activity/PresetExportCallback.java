/*
 * Receives the destination URI for a preset export and starts the write: one results array is
 * shared by PresetExportRunnable, which fills it through writePresets, and
 * PresetExportDialogCallback, which shows it.
 */
package app.activity;

import android.net.Uri;

import lib.ui.widget.LoadingDialog;

class PresetExportCallback implements BackupActivity.UriCallback {
    final BackupActivity activity;
    /**
     * Holds the title from exportPresets, used for the result dialog.
     */
    final String path;

    PresetExportCallback(BackupActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public void onUriPicked(final Uri fileUri) {
        // Decide message to show on the dialog resultView
        final String[] results = new String[]{null, null};

        // Create a loading dialog
        LoadingDialog dialog = new LoadingDialog(this.activity);
        dialog.setCancelListener(new PresetExportDialogCallback(this, results));

        // Start loading
        dialog.runWithDelay(new PresetExportRunnable(this, fileUri, results));
    }
}
