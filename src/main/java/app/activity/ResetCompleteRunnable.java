/*
 * Passed to the reset confirmation dialog, it leaves drag mode by showing the sort and name rows,
 * hiding the command row, then re-sorts targets by label and clears the saved order.
 */
package app.activity;

import android.view.View;

class ResetCompleteRunnable implements Runnable {
    final ShareOrderResetClickListener owner;

    ResetCompleteRunnable(ShareOrderResetClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.rowSort.setVisibility(View.VISIBLE);
        owner.rowSortCmd.setVisibility(View.GONE);
        owner.rowName.setVisibility(View.VISIBLE);
        owner.adapter.setDragEnabled(false);
        owner.adapter.resetOrder();
    }
}
