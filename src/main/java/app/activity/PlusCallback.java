/*
 * Completes a label tap: a false result from the resize dialog disables the label and restores
 * ic_plus, turning resize off; true keeps the current state.
 */
package app.activity;

import com.guru.rummy.R;

import app.res.LocaleManager;

class PlusCallback implements TaskHistoryPage.ResultListener {

	final PlusClickListener listener;

	PlusCallback(PlusClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onResult(boolean z) {
		if (!z) {
			listener.button.setEnabled(false);
			listener.icon.setImageDrawable(LocaleManager.getTintedDrawable(listener.context, R.drawable.ic_plus, listener.tint));
		}
	}
}
