/*
 * Handles the buttons of the zip save dialog. Under scoped storage, button 0 closes the dialog and
 * asks the system to create a document. Otherwise it builds a ".zip" path from the typed text and
 * starts at once, unless the file exists and overwrite is unchecked. Any other button just closes
 * the dialog. The shared level and charset arrays are read at click time, so choices made in the
 * sub-dialogs apply.
 */
package app.activity;

import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import base.settings.SettingsStore;
import app.storage.StorageUtils;
import lib.ui.widget.MessageDialog;

import java.io.File;

class ZipSaveDialogListener implements MessageDialog.ButtonClickListener {
    final ToolZipActivity activity;
    final int[] levels;
    final EditText commentInput;
    final String[] charsetHolder;
    final EditText filenameInput;
    final CheckBox overwriteBox;
    final TextView overwriteWarning;

    ZipSaveDialogListener(ToolZipActivity activity, int[] levels, EditText commentInput, String[] charsetHolder,
                       EditText filenameInput, CheckBox overwriteBox, TextView overwriteWarning) {
        this.activity = activity;
        this.levels = levels;
        this.commentInput = commentInput;
        this.charsetHolder = charsetHolder;
        this.filenameInput = filenameInput;
        this.overwriteBox = overwriteBox;
        this.overwriteWarning = overwriteWarning;
    }

    @Override
    public void onButtonClicked(MessageDialog dialog, int button) {
        if (button == 0) {
            // Under scoped storage the dialog closes first and the system creates the document
            // from the last filename. The zip starts in ZipSaveUriCallback.
            if (activity.scopedStorage) {
                dialog.dismiss3();
                String filename = SettingsStore.getInstance().getString("Tool.Zip.SaveFilename", "a.zip");

                StorageHelper.showCreateDocumentOption("ZIP_CREATE_FILE", activity, "application/zip",
                        filename, activity.getKeyPrefix() + ".SaveUri", new ZipSaveUriCallback(this));
                return;
            }

            // ".zip" is appended before getSafePath, so typed "/x/out" becomes "/x/out.zip" first.
            String path = StorageUtils.getSafePath(filenameInput.getText().toString().trim() + ".zip");
            File file = new File(path);
            if (!file.exists() || overwriteBox.isChecked()) {
                dialog.dismiss3();
                activity.startZip(Uri.fromFile(file), levels[0], commentInput.getText().toString(),
                        charsetHolder[0]);
            } else {
                // The dialog stays open with the warning visible, so the user can tick overwrite
                // or change the name and press save again.
                overwriteWarning.setVisibility(View.VISIBLE);
                return;
            }
        } else {
            dialog.dismiss3();
        }
    }
}
