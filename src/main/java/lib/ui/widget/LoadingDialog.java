/*
 * Shows a modal spinner in a translucent dialog and relays its lifecycle to optional listeners.
 * Each show builds a new dialog and a new CancelDismissHandler, which forwards cancel and dismiss
 * events back to onCancelled and onDismissed. Each show also registers this object with
 * PendingTaskManager, and onDismissed removes it. hide calls the hide listener before dismissing.
 * runWithDelay shows the dialog, runs the task on a new thread after an optional sleep, and then
 * dismisses the dialog.
 */
package lib.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.guru.rummy.R;

public class LoadingDialog implements Dismissible, CancelDismissHandler.CancelDismissCallback {
    /**
     * dimBackground is read only when show builds the dialog, so a change affects the next show
     * only.
     */
    private boolean cancelable = false, dimBackground = true;
    protected Context context;
    private TranslucentDialog dialog;
    private OnHideListener hideListener;
    private OnCancelListener cancelListener;
    private CancelDismissHandler dialogHelper;

    public LoadingDialog(final Context context) {
        this.context = context;
    }

    public void setCancelListener(OnCancelListener listener) {
        cancelListener = listener;
    }

    public void setHideListener(OnHideListener listener) {
        hideListener = listener;
    }

    @Override
    public void onCancelled() {
        // Dismisses first, then calls the hide listener, whose exceptions are printed rather than
        // thrown.
        dismissDialog();
        if (hideListener != null){
            try {
                hideListener.onHide(this);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDismissed() {
        // Clears and drops the helper, so later events from this dialog are not forwarded a second
        // time.
        if (dialogHelper != null){
            dialogHelper.clear();
            dialogHelper = null;
        }

        if (cancelListener != null)
            try {
                // The cancel listener is called here, on dismissal. PendingTaskManager removal
                // follows even if the listener throws.
                cancelListener.onCancel(this);
            } catch (Exception e){ e.printStackTrace(); }
        PendingTaskManager.removeTask(context, this);
    }

    public void hide(){
        if (hideListener != null){
            try {
                hideListener.onHide(this);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        dismissDialog();
    }

    public void dismissDialog(){
        // Reads the field once, then nulls it, so a repeated call finds null and does nothing.
        Dialog dialog = this.dialog;
        if (dialog != null){
            if (dialog.isShowing()){
                try {
                    this.dialog.dismiss();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            this.dialog = null;
        }
    }

    public void show(){
        // A previous helper is cleared before it is replaced, so it stops forwarding events from
        // the old dialog, which is then dismissed.
        if (dialogHelper != null) {
            dialogHelper.clear();
            dismissDialog();
        }

        // A new helper is made for each show, so the events of each dialog route through their own
        // handler.
        dialogHelper = new CancelDismissHandler(this);
        dialog = new TranslucentDialog(context, dimBackground);
        dialog.setTitle(null);
        dialog.setCancelable(cancelable);
        // The cancel hook is attached only when the dialog is cancelable, and the dismiss hook is
        // always attached.
        if (cancelable)
            dialog.setOnCancelListener(dialogHelper);
        dialog.setOnDismissListener(dialogHelper);
        try {
            // An exception from show is printed, and the dialog is still registered as a pending
            // task below.
            dialog.show();
        } catch (Exception e){
            e.printStackTrace();
        }

        PendingTaskManager.addTask(context, this, false);
    }

    public void setDimBackground(boolean dimBackground) {
        this.dimBackground = dimBackground;
    }

    public void runWithDelay(final Runnable runnable, final long delay){
        if(runnable == null)
            return;

        show();
        // The runnable runs on this background thread, not on the UI thread. dismissDialog is also
        // called from here after the runnable finishes or fails.
        new Thread(){ @Override public void run(){
            if (delay > 0)
                try {
                    // An interrupted sleep is printed, and the runnable still runs.
                    Thread.sleep(delay);
                } catch (InterruptedException e){
                    e.printStackTrace();
                }
            try {
                runnable.run();
            } catch (Exception e) { e.printStackTrace(); }
            LoadingDialog.this.dismissDialog();
        }}.start();
    }

    public void runWithDelay(final Runnable runnable){
        runWithDelay(runnable, 0L);
    }

    @Override
    public void dismiss() {
        // Goes through hide, so the hide listener fires before the dialog closes.
        hide();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public boolean handleBack() {
        // Always returns true.
        return true;
    }

    // ------------------------------- callback interface ------------------------------

    public interface OnCancelListener {
        void onCancel(LoadingDialog dialog);
    }

    public interface OnHideListener {
        void onHide(LoadingDialog dialog);
    }

    // ---------------------------------------background dim dialog---------------------------------------------------

    private static class TranslucentDialog extends androidx.appcompat.app.AppCompatDialog {
        private ProgressBar progressBar;
        public TranslucentDialog(Context context, boolean dimBackground) {
            super(context, R.style.LTheme_Dialog_Translucent);
            progressBar = new ProgressBar(context);
            setContentView(progressBar);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Dims the background to 30% when the dim flag stays set. The flag is cleared below
            // when dimming is off.
            params.dimAmount = 0.3f;
            getWindow().setAttributes(params);
            if(!dimBackground)
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            ViewUtils.setFullscreen(context, this);
        }
    }
}
