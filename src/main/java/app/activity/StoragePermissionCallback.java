/*
 * Receives the result of the storage permission request made by SaveOverwriteTask.tryLocalFileOnQ,
 * carrying the destination path and original error across that request. If the returned
 * permissions include WRITE_EXTERNAL_STORAGE, RetrySaveRunnable performs the plain-file write
 * under a loading dialog; otherwise the original error is shown and the task's temporary file is
 * deleted.
 */
package app.activity;

import android.Manifest;

import app.log.LogHelper;
import lib.exception.LException;
import lib.ui.widget.LoadingDialog;

class StoragePermissionCallback implements BaseActivity.PermissionCallback {
    final SaveOverwriteTask task;
    final String path;
    final LException error;

    StoragePermissionCallback(SaveOverwriteTask t, String p, LException e) {
        this.task = t;
        this.path = p;
        this.error = e;
    }

    @Override
    public void onPermissionResult(String[] permissions) {
        boolean granted = false;

        for (String permission : permissions) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                granted = true;
                break;
            }
        }
        if (granted) {
            new LoadingDialog(task.getContext()).runWithDelay(new RetrySaveRunnable(this));
        } else {
            LogHelper.info(SaveOverwriteTask.class, "Save.Overwrite: tryLocalFileOnQ: rejected WRITE_EXTERNAL_STORAGE");
            task.showSaveError(error, task.targetUri);
            task.deleteTempFile();
        }
    }
}
