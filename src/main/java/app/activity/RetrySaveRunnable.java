/*
 * Runs the Android Q plain-file write using the destination path and error held by a
 * StoragePermissionCallback, then deletes the task's temporary file.
 */
package app.activity;

class RetrySaveRunnable implements Runnable {
    final StoragePermissionCallback callback;

    RetrySaveRunnable(StoragePermissionCallback cb) {
        this.callback = cb;
    }

    @Override
    public void run() {
        callback.task.writeLocalFileForQ(callback.task.localPath,
                callback.path, callback.error, callback.task.targetUri);
        callback.task.deleteTempFile();
    }
}
