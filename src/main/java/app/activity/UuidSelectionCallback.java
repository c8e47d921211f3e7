/*
 * Continues the volume grant loop after each successful root pick: removes that uuid from the
 * shared map, re-shows the dialog after 500 ms while entries remain, and runs onComplete once
 * empty.
 */
package app.activity;

import android.os.Handler;

import app.log.LogHelper;

class UuidSelectionCallback implements StorageHelper.UuidCallback {

    final RootDialogClickListener parent;

    UuidSelectionCallback(RootDialogClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onUuid(String uuid) {
        parent.uuids.remove(uuid);
        int remains = parent.uuids.size();
        LogHelper.info(StorageHelper.class, "selected uuid=" + uuid + ",remains=" + remains);
        if (parent.uuids.size() > 0) { //repeat
            Handler handler = new Handler();
            handler.postDelayed(new DelayedContinueRunnable(this), 500);
        } else {
            parent.onComplete.run();
        }
    }
}
