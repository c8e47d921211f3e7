/*
 * Applies a chosen preset to the editor fields. Each named entry takes the preset's value for its
 * name, and the GPS field takes the normalized "Gps" value. The result is then synced into the
 * container in slot 0.
 */
package app.activity;

import com.google.android.material.textfield.TextInputLayout;

import app.activity.imageoptions.PresetDialog;
import base.settings.SettingsStore;
import app.metadata.GeoCoordinate;
import app.metadata.MetadataModel;

class PresetLoadCallback implements PresetDialog.PresetSelectListener {
	final MetadataPresetClickListener listener;

	PresetLoadCallback(MetadataPresetClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPresetSelected(SettingsStore.FilterValues filterValues) {
		for(MetadataModel.MetadataEntry entry:listener.model.getEntries()) {
			TextInputLayout textLayout = (TextInputLayout)listener.fields.get(entry.getOrder());
			if(textLayout!=null) {
				String strKey = entry.getName();
				// A null name or a key absent from the preset yields null, which leaves the field
				// as it is rather than clearing it.
				String strValue = strKey==null ? null : filterValues.getString(strKey, null);
				if(strValue!=null) {
					textLayout.getEditText().setText(strValue);
				}
			}
		}
		String strValue = filterValues.getString("Gps", null);
		if(strValue!=null) {
			// A stored coordinate that does not parse clears the field.
			GeoCoordinate coord = GeoCoordinate.parseCoordinates(strValue);
			listener.gpsField.getEditText().setText(coord!=null ? coord.toValueString() : "");
		}
		listener.page.syncFieldValues(listener.containers[0], listener.model.getEntries(), listener.fields);
	}
}
