/*
 * Re-shows the volume-list dialog with the loop's shared, already-shrunk uuid map and completion
 * task, reached through its parent chain.
 */
package app.activity;

class DelayedContinueRunnable implements Runnable {

    final UuidSelectionCallback parent;

    DelayedContinueRunnable(UuidSelectionCallback parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        StorageHelper.showRootSelectDialog(parent.parent.context, parent.parent.uuids, parent.parent.onComplete);
    }
}
