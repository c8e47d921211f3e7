/*
 * Finishes turning resize on: after a true result from the resize dialog, it enables the label and
 * switches the icon to ic_minus; false changes nothing.
 */
package app.activity;

import com.guru.rummy.R;

import app.res.LocaleManager;

class MinusCallback implements TaskHistoryPage.ResultListener {

	final MinusClickListener listener;

	MinusCallback(MinusClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onResult(boolean z) {
		if (z) {
			listener.button.setEnabled(true);
			listener.icon.setImageDrawable(LocaleManager.getTintedDrawable(listener.context, R.drawable.ic_minus, listener.tint));
		}
	}
}
