/*
 * Runs a callback after a loading dialog the first time a key is passed. checkOnce records each
 * new key in a static map shared by every call. It then creates a LoadingDialog whose cancel
 * listener runs the callback, and passes it a Runnable that sleeps for delay milliseconds. Later
 * calls with the same key run the callback at once.
 */
package app.activity.imageoptions;

import android.content.Context;

import java.util.HashMap;

import lib.ui.widget.LoadingDialog;

public class BillingHelper {

    public interface BillingCallback {
        void onComplete();
    }

    private static HashMap<String, Boolean> seenKeys = new HashMap<>();

    public static void checkOnce(final Context context, final String key, final int delay, final BillingCallback callback) {
        // 이미 표시한 키면 즉시 실행
        if (seenKeys.containsKey(key)) {
            callback.onComplete();
            return;
        }

        // The key is recorded before the dialog exists, so a repeat call made while the first
        // dialog is still up already skips it.
        seenKeys.put(key, true);

        // Loading 다이얼로그
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setCancelListener(new LoadingDialog.OnCancelListener() {
            @Override
            public void onCancel(LoadingDialog dialog) {
                callback.onComplete();
            }
        });

        // 지정된 시간 동안 Loading
        dialog.runWithDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
