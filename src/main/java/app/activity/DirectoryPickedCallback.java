/*
 * Applies a picked folder to the save dialog. It writes the folder into the array shared with the
 * save listener and relabels the browse button. The overwrite box is shown only for non-content
 * paths, the same rule showSaveDialog applies at setup.
 */
package app.activity;

import android.view.View;

class DirectoryPickedCallback implements FilePicker.StringCallback {
    final DirectoryClickListener clickListener;

    DirectoryPickedCallback(DirectoryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResult(String value) {
        clickListener.dir[0] = value;
        clickListener.browse.setText(StorageHelper.getDisplayPath(clickListener.context, clickListener.dir[0]));
        if(StorageHelper.isContentPath(clickListener.dir[0])) {
            clickListener.overwriteBox.setVisibility(View.GONE);
        }
        else {
            clickListener.overwriteBox.setVisibility(View.VISIBLE);
        }
    }
}
