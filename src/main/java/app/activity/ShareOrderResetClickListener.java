package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import app.activity.SaveShareItem.ShareTargetAdapter;
import app.activity.imageoptions.AlertDialogs;
import app.res.LocaleManager;

/**
 * Click listener for the "Reset" button in the share options dialog. Shows a
 * confirmation dialog before resetting the share target order to its default
 * alphabetical order.
 */
class ShareOrderResetClickListener implements View.OnClickListener {
    final Context context;
    final LinearLayout rowSort;
    final LinearLayout rowSortCmd;
    final LinearLayout rowName;
    final ShareTargetAdapter adapter;

    /**
     * @param context          Android context for string resolution.
     * @param rowSort          The sort-mode toggle row to re-show.
     * @param rowSortCmd       The drag-mode command row to hide.
     * @param rowName          The filename entry row to re-show.
     * @param adapter          The share target adapter to reset.
     */
    ShareOrderResetClickListener(SaveShareItem main, Context context, LinearLayout rowSort,
                                 LinearLayout rowSortCmd, LinearLayout rowName, ShareTargetAdapter adapter) {
        this.context = context;
        this.rowSort = rowSort;
        this.rowSortCmd = rowSortCmd;
        this.rowName = rowName;
        this.adapter = adapter;
    }

    /**
     * Displays a confirmation dialog; on confirmation, restores the default
     * share target order and exits drag-mode.
     */
    @Override
    public void onClick(View view) {
        // The last argument is passed to the confirmation dialog together with the prompt strings
        // and the confirm action.
        AlertDialogs.showConfirmDialog(context,
                LocaleManager.getString2(context, 54),
                LocaleManager.getString2(context, 53),
                LocaleManager.getString2(context, 47), null,
                new ResetCompleteRunnable(this),
                "Reset.SaveMethodShare");
    }
}
