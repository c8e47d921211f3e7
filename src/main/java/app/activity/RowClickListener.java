/*
 * Handles taps on a filter row's label: points the chain's session at this row's page so activity
 * results reach it, then reopens that page's dialog with RowCallback.
 */
package app.activity;

import android.view.View;
import android.widget.LinearLayout;

class RowClickListener implements View.OnClickListener {

    final FilterChain chain;
    final TaskHistoryPage page;
    final LinearLayout row;
    final LinearLayout container;

    RowClickListener(FilterChain chain, TaskHistoryPage page, LinearLayout row, LinearLayout container) {
        this.chain = chain;
        this.page = page;
        this.row = row;
        this.container = container;
    }

    @Override
    public void onClick(View view) {
        this.chain.session = this.page;
        this.page.showHistoryDialog(new RowCallback(this));
    }
}
