/*
 * Handles a click in the volume-list dialog: it calls dismiss3 on the dialog for any button,
 * starts a root pick only for button 0, and holds the context, mutable uuid map and completion
 * task for the whole loop.
 */
package app.activity;

import android.content.Context;

import java.util.HashMap;

import lib.ui.widget.MessageDialog;

final class RootDialogClickListener implements MessageDialog.ButtonClickListener {

    final Context context;
    final HashMap uuids;
    final Runnable onComplete;

    RootDialogClickListener(Context context, HashMap uuids, Runnable onComplete) {
        this.context = context;
        this.uuids = uuids;
        this.onComplete = onComplete;
    }

    @Override
    public void onButtonClicked(MessageDialog dialog, int which) {
        dialog.dismiss3();
        if (which == 0) {
            StorageHelper.requestRootSelection((BaseActivity) context, new UuidSelectionCallback(this));
        }
    }
}
