/*
 * Asks for confirmation before resetting the metadata editor; on confirm, ResetDefaultsRunnable
 * reads the model, field map, GPS field and container array stored here. The array is kept as
 * given, so its slot 0 is read when the reset runs.
 */
package app.activity;

import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

import app.activity.imageoptions.AlertDialogs;
import app.metadata.MetadataModel;
import app.res.LocaleManager;

class ResetClickListener implements View.OnClickListener {
	final MetadataEditorPage page;
	final MetadataModel model;
	final SparseArray fields;
	final TextInputLayout gpsField;
	final LinearLayout[] containers;

	ResetClickListener(MetadataEditorPage page, MetadataModel model, SparseArray fields, TextInputLayout gpsField, LinearLayout[] containers) {
		this.page = page;
		this.model = model;
		this.fields = fields;
		this.gpsField = gpsField;
		this.containers = containers;
	}

	@Override
	public void onClick(View v) {
		AlertDialogs.showConfirmDialog(
			page.host,
			LocaleManager.getString2(page.host, 54),
			LocaleManager.getString2(page.host, 53),
			LocaleManager.getString2(page.host, 47),
			null,
			new ResetDefaultsRunnable(this),
			"Reset.MetadataEditor");
	}
}
