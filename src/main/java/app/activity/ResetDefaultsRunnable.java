/*
 * Puts every shown entry field back to its entry's getValue text. It sets the GPS field from the
 * model's original text in normalized form, blank if it does not parse. It then pushes the
 * restored values into the container in slot 0.
 */
package app.activity;

import com.google.android.material.textfield.TextInputLayout;

import app.metadata.GeoCoordinate;
import app.metadata.MetadataModel;

class ResetDefaultsRunnable implements Runnable {
	final ResetClickListener listener;

	ResetDefaultsRunnable(ResetClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		for(MetadataModel.MetadataEntry entry:listener.model.getEntries()) {
			TextInputLayout textLayout = (TextInputLayout)listener.fields.get(entry.getOrder());
			if(textLayout!=null) {
				String strInitText = entry.getValue();
				textLayout.getEditText().setText(strInitText);
			}
		}
		GeoCoordinate coordValid = GeoCoordinate.parseCoordinates(listener.model.getOriginalText());
		listener.gpsField.getEditText().setText(coordValid!=null ? coordValid.toValueString() : "");
		listener.page.syncFieldValues(listener.containers[0], listener.model.getEntries(), listener.fields);
	}
}
