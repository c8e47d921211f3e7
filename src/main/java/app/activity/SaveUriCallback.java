/*
 * Receives the URI chosen in the document-creation picker and starts the export. It reads the
 * quality, background color, options and fit setting from the save dialog's widgets at that
 * moment.
 */
package app.activity;

import android.net.Uri;

class SaveUriCallback implements StorageHelper.UriResultCallback {
    final SaveDialogListener dialogListener;

    SaveUriCallback(SaveDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onUri(Uri uri) {
        dialogListener.activity.startExport(uri, dialogListener.qualityView.getQuality(),
                dialogListener.optionsView.getImageBackgroundColor(), dialogListener.options,
                dialogListener.fitCheckBox.isChecked());
    }
}
