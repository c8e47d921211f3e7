/*
 * Snapshots the editor's current field values into a FilterValues keyed by entry name, with each
 * entry's label. It adds the GPS field under "Gps" and opens the preset dialog for "ExifEditor".
 * Choosing a preset hands it to PresetLoadCallback, which writes back through this listener's
 * fields.
 */
package app.activity;

import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

import app.activity.imageoptions.PresetDialog;
import base.settings.SettingsStore;
import app.metadata.GeoCoordinate;
import app.metadata.MetadataModel;
import app.res.LocaleManager;

class MetadataPresetClickListener implements View.OnClickListener {
	final MetadataEditorPage page;
	final MetadataModel model;
	/**
	 * Raw SparseArray from order key to TextInputLayout, shared with the page, so lookups need a
	 * cast.
	 */
	final SparseArray fields;
	final TextInputLayout gpsField;
	final LinearLayout[] containers;

	MetadataPresetClickListener(MetadataEditorPage page, MetadataModel model, SparseArray fields, TextInputLayout gpsField, LinearLayout[] containers) {
		this.page = page;
		this.model = model;
		this.fields = fields;
		this.gpsField = gpsField;
		this.containers = containers;
	}

	@Override
	public void onClick(View v) {
		SettingsStore.FilterValues filterValues = new SettingsStore.FilterValues();
		for(MetadataModel.MetadataEntry entry:model.getEntries()) {
			TextInputLayout textLayout = (TextInputLayout)fields.get(entry.getOrder());
			if(textLayout!=null) {
				String strKey = entry.getName();
				// Entries without a name are skipped, since the name is the preset key.
				if(strKey!=null) {
					filterValues.putString(strKey, textLayout.getEditText().getText().toString());
					filterValues.putLabel(strKey, entry.getLabel(page.host));
				}
			}
		}
		// Saves the normalized coordinate, or an empty string when the text does not parse.
		GeoCoordinate coordValid = GeoCoordinate.parseCoordinates(gpsField.getEditText().getText().toString());
		filterValues.putString("Gps", coordValid!=null ? coordValid.toValueString() : "");
		filterValues.putLabel("Gps", LocaleManager.getString2(page.host, 403));
		PresetDialog dlg = new PresetDialog(page.host, "ExifEditor");
		dlg.showPresetDialog(new PresetLoadCallback(this), filterValues);
	}
}
