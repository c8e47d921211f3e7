/*
 * Shows the file chosen for a URI filter parameter and lets the user pick a new one. The button
 * opens a picker menu under request code 2040. onActivityResult reads the result for that same
 * code, stores a changed URI in the bound UriParameter, refreshes the label and tells the
 * parameter view that parameters changed. onBind fills the label from the parameter's current URI.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import app.filter.UriParameter;
import app.storage.StorageUtils;
import lib.ui.widget.ViewUtils;

class FilePickerView extends FilterParameterView {

	private TextView fileLabel;

	public FilePickerView(Context context, EffectTabBar tabBar) {
		super(context, tabBar);

		getButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImagePickerLauncher.showPickerMenu((BaseActivity) context, 2040, getButton(), true, false);
			}
		});

		fileLabel = ViewUtils.newGravityTextView(context, Gravity.CENTER);
		fileLabel.setSingleLine(true);
		fileLabel.setEllipsize(TextUtils.TruncateAt.END);
		setControlView(fileLabel);
	}

	/**
	 * For file URIs the label shows the last path segment, and for other URIs the storage display
	 * name; any parse or lookup failure is logged and leaves the label empty.
	 */
	private void showFileName(String data) {
		String fileName;
		try {
			Uri tmpUri = Uri.parse(data);
			if ("file".equals(tmpUri.getScheme()))
				fileName = new File(tmpUri.getPath()).getName();
			else
				fileName = StorageUtils.getDisplayName(getContext(), tmpUri);
		} catch (Throwable t) {
			t.printStackTrace();
			fileName = "";
		}
		fileLabel.setText(fileName);
	}

	@Override
	protected void onBind() {
		UriParameter param = (UriParameter) getFilterParameter();
		String data = param.getUri().toString();
		showFileName(data);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri sourceUri = ImagePickerLauncher.getPickedUri(2040, requestCode, resultCode, data);
		if (sourceUri != null) {
			UriParameter param = (UriParameter) getFilterParameter();
			// Picking the same URI again changes nothing, so no change notification is sent.
			if (!sourceUri.equals(param.getUri())) {
				param.setUri(sourceUri);
				showFileName(param.getUri().toString());
				getParameterView().notifyParametersChanged();
			}
		}
	}
}
