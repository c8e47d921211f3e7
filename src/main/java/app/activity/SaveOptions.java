/*
 * Save configuration that is loaded from a SettingsStore.FilterValues with per-key defaults and
 * written back by saveTo. It also carries XMP/EXIF choices, inherited from XmpSettings and
 * persisted as one "ExifOptions" string. The fields active, label, backgroundColor, exifWriter,
 * extras and skipKeyBytes are neither read nor written by saveTo or the constructor's stored keys.
 */
package app.activity;

import java.util.HashMap;
import java.util.Map;

import app.activity.XmpOptionsPanel.XmpSettings;
import app.metadata.MetadataModel;
import base.settings.SettingsStore;
import app.storage.StorageUtils;
import lib.image.bitmap.LBitmapCodec;

public class SaveOptions extends XmpSettings {
	public boolean active;
	public String label;

	public long serialNumber;
	public String directory;
	public boolean overwrite;
	public String filename;
	public LBitmapCodec.ImageFormat format;
	public int quality;
	public int backgroundColor;

	public final MetadataModel exifWriter;
	public Map<String, Object> extras = new HashMap<String, Object>();
	// Set by the batch screen when the task keeps the source bytes
	// (ImageSaveTask.preservesIccProfile), so format and quality are not offered.
	public boolean skipKeyBytes;

	public SaveOptions(SettingsStore.FilterValues p) {
		super();
		directory = p.getString("Directory", StorageUtils.getExternalPath("output"));
		filename = p.getString("Filename", "{#name#}");
		serialNumber = p.getLong("SerialNumber", 1L);
		overwrite = p.getBoolean("Overwrite", false);
		// An unset Format key falls back to the JPEG format name and is parsed back into the enum.
		format = LBitmapCodec.parseFormat(p.getString("Format", LBitmapCodec.formatName(LBitmapCodec.ImageFormat.JPEG)));
		quality = p.getInt("Quality", 95);
		// Always opaque black at construction; it is not read from p and saveTo does not store it.
		backgroundColor = 0xff000000;
		exifWriter = new MetadataModel();
		exifWriter.reset();

		// The inherited mode is set to 1 before the stored XMP option string is parsed.
		mode = 1;
		parseXmpString(p.getString("ExifOptions", ""));
	}

	public void saveTo(SettingsStore.FilterValues p) {
		p.putString("Directory", directory);
		p.putString("Filename", filename);
		p.putLong("SerialNumber", serialNumber);
		p.putBoolean("Overwrite", overwrite);
		p.putString("Format", LBitmapCodec.formatName(format));
		// Quality is written only for formats that support it; for other formats the key is left
		// unwritten.
		if (LBitmapCodec.supportsQuality(format))
			p.putInt("Quality", quality);
		p.putString("ExifOptions", toXmpString());
	}
}
