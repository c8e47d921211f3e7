/*
 * Applies a folder picked through FilePicker to the save dialog. It stores the trimmed path in the
 * dialog's dirPath, shows it on the folder button, shows the overwrite checkbox only for local
 * paths, and remembers the folder as the external location.
 */
package app.activity;

import android.view.View;

class PathChosenListener implements FilePicker.StringCallback {
	final PathButtonListener buttonListener;

	PathChosenListener(PathButtonListener buttonListener) {
		this.buttonListener = buttonListener;
	}

	@Override
	public void onResult(String folder) {
		buttonListener.dialog.dirPath = folder.trim();
		buttonListener.button.setText(StorageHelper.getDisplayPath(buttonListener.context,
						buttonListener.dialog.dirPath));
		buttonListener.checkBox.setVisibility(
						StorageHelper.isLocalPath(buttonListener.dialog.dirPath) ? View.VISIBLE : View.GONE);
		AppSettings.setExternalLocation(buttonListener.dialog.dirPath);
	}
}
