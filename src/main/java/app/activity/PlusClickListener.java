/*
 * Handles taps on the resize label by reopening the resize step's dialog, whether or not resize is
 * on; PlusCallback then turns resize off on a false result.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

class PlusClickListener implements View.OnClickListener {

    final FilterChain chain;
    final Button button;
    final ImageButton icon;
    final Context context;
    final ColorStateList tint;

    PlusClickListener(FilterChain chain, Button button, ImageButton icon, Context context, ColorStateList colorStateList) {
        this.chain = chain;
        this.button = button;
        this.icon = icon;
        this.context = context;
        this.tint = colorStateList;
    }

    @Override
    public void onClick(View view) {
        this.chain.resizeSession.showHistoryDialog(new PlusCallback(this));
    }
}
