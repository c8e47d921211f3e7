/*
 * Receives the document uri the system created and starts the zip with the level, comment and
 * charset the save dialog still holds.
 */
package app.activity;

import android.net.Uri;

class ZipSaveUriCallback implements StorageHelper.UriResultCallback {
    final ZipSaveDialogListener owner;

    ZipSaveUriCallback(ZipSaveDialogListener dialog) {
        owner = dialog;
    }

    @Override
    public void onUri(Uri uri) {
        ZipSaveDialogListener dialog = owner;
        dialog.activity.startZip(uri, dialog.levels[0], dialog.commentInput.getText().toString(), owner.charsetHolder[0]);
    }
}
