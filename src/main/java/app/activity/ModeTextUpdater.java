/*
 * Runnable that copies the crop view's current mode text onto the listener's button label.
 */
package app.activity;

class ModeTextUpdater implements Runnable {
	final ModeButtonListener listener;

	ModeTextUpdater(ModeButtonListener listener) {
		this.listener = listener;
	}
	@Override
	public void run() {
		listener.button.setText(listener.activity.cropView.getModeText());
	}
}
