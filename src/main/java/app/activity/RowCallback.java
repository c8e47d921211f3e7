/*
 * Removes a filter row when its reopened dialog returns false: it clears the row's tag, detaches
 * the row and lets the add button show again below 10 rows; true keeps the row.
 */
package app.activity;

import lib.ui.widget.ViewUtils;

class RowCallback implements TaskHistoryPage.ResultListener {

    final RowClickListener listener;

    RowCallback(RowClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(boolean z) {
        if (!z) {
            try {
                listener.row.setTag(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ViewUtils.detachFromParent(listener.row);
            listener.chain.updateVisibility(listener.container);
        }
    }
}
