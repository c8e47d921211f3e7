/*
 * Handles taps on the resize icon and toggles resize. When the label is disabled, it opens the
 * resize dialog and leaves enabling to MinusCallback. When the label is enabled, it turns resize
 * off at once by disabling the label and restoring ic_plus.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.guru.rummy.R;

import app.res.LocaleManager;

class MinusClickListener implements View.OnClickListener {

    final FilterChain chain;
    final Button button;
    final ImageButton icon;
    final Context context;
    final ColorStateList tint;

    MinusClickListener(FilterChain chain, Button button, ImageButton icon, Context context, ColorStateList colorStateList) {
        this.chain = chain;
        this.button = button;
        this.icon = icon;
        this.context = context;
        this.tint = colorStateList;
    }

    @Override
    public void onClick(View view) {
        // The label's enabled state is the only record of whether resize is on.
        if (!this.button.isEnabled()) {
            this.chain.resizeSession.showHistoryDialog(new MinusCallback(this));
            return;
        }
        this.button.setEnabled(false);
        this.icon.setImageDrawable(LocaleManager.getTintedDrawable(this.context, R.drawable.ic_plus, this.tint));
    }
}
