/*
 * Static accessors that read and write persistent preferences through the shared SettingsStore
 * instance. Each key is a dotted string, and every getter passes a default that is returned when
 * nothing has been stored. A few getters do more than pass the value through: some clamp or
 * replace out-of-range values, some ignore the stored value when FeatureFlags.scopedStorage is on,
 * and one derives its default from an argument. The gallery location is kept as a single "id:path"
 * string that two getters split apart and one setter joins. Setters store their argument
 * unchanged, so any clamping happens only on read.
 */
package app.activity;

import base.settings.SettingsStore;
import app.storage.FeatureFlags;
import app.storage.StorageUtils;

public final class AppSettings {
	/**
	 * These defaults are static finals, so StorageUtils is consulted once when the class is
	 * initialised and not again on later reads.
	 */
	private final static String DEFAULT_EXTERNAL_LOCATION = StorageUtils.getExternalPath((String) null);
	private final static String DEFAULT_GALLERY_LOCATION = StorageUtils.getBasePath(null, false);
	/**
	 * The gallery setting packs id and path into one string. The id 1 used here is the same id
	 * that getGalleryLocationId falls back to when parsing fails.
	 */
	private final static String DEFAULT_GALLERY_LOCATION_VALUE = "1:" + DEFAULT_GALLERY_LOCATION; // id:path
	private final static String DEFAULT_FONT_DIRECTORY = StorageUtils.getExternalPath((String) null);

	public static String getCheckerboardColor() {
		// Returns "" when no color has been stored.
		return SettingsStore.getInstance().getString("Home.Background.Checkerboard.Color", "");
	}

	public static void setCheckerboardColor(String colorFilter) {
		SettingsStore.getInstance().putString("Home.Background.Checkerboard.Color", colorFilter);
	}

	public static int getCheckerboardSize() {
		return SettingsStore.getInstance().getInt("Home.Background.Checkerboard.Size", 100);
	}

	public static void setCheckerboardSize(int size) {
		SettingsStore.getInstance().putInt("Home.Background.Checkerboard.Size", size);
	}

	public static int getBackgroundMode() {
		return SettingsStore.getInstance().getInt("Home.Background.Mode", 0);
	}

	public static void setBackgroundMode(int mode) {
		SettingsStore.getInstance().putInt("Home.Background.Mode", mode);
	}

	public static String getGridColor() {
		return SettingsStore.getInstance().getString("Home.Background.Grid.Color", "");
	}

	public static void setGridColor(String colorFilter) {
		SettingsStore.getInstance().putString("Home.Background.Grid.Color", colorFilter);
	}

	public static String getGridSize() {
		// Size and position are stored as strings and returned without parsing.
		return SettingsStore.getInstance().getString("Home.Background.Grid.Size", "");
	}

	public static void setGridSize(String size) {
		SettingsStore.getInstance().putString("Home.Background.Grid.Size", size);
	}

	public static String getGridPosition() {
		return SettingsStore.getInstance().getString("Home.Background.Grid.Position", "");
	}

	public static void setGridPosition(String position) {
		SettingsStore.getInstance().putString("Home.Background.Grid.Position", position);
	}

	public static boolean isPanelOnLeft() {
		// Only a stored 1 means the right side. The default 0 and any other value count as left.
		// setPanelPosition writes only 0 or 1.
		return SettingsStore.getInstance().getInt("Home.PanelPosition", 0) != 1;
	}

	public static void setPanelPosition(boolean onLeft) {
		SettingsStore.getInstance().putInt("Home.PanelPosition", onLeft ? 0 : 1);
	}

	public static int getFolderPicker() {
		// With scoped storage on, the stored picker type is ignored and 0 is returned.
		// setFolderPicker still writes it, so the stored value takes effect again once the flag is
		// off.
		if (FeatureFlags.scopedStorage)
			return 0;
		return SettingsStore.getInstance().getInt("Home.FolderPicker", 0);
	}

	public static void setFolderPicker(int pickerType) {
		SettingsStore.getInstance().putInt("Home.FolderPicker", pickerType);
	}

	public static boolean isSafEnabled() {
		// Forced to true under scoped storage, whatever has been stored.
		if (FeatureFlags.scopedStorage)
			return true;
		return SettingsStore.getInstance().getBoolean("Home.Saf.Enabled", true);
	}

	public static void setSafEnabled(boolean allow) {
		SettingsStore.getInstance().putBoolean("Home.Saf.Enabled", allow);
	}

	public static String getExternalFilename() {
		// Filename settings are format templates using {#...#} placeholders. This one defaults to
		// just the source name.
		return SettingsStore.getInstance().getString("Home.Save.ExternalFilename", "{#name#}");
	}

	public static void setExternalFilename(String format) {
		SettingsStore.getInstance().putString("Home.Save.ExternalFilename", format);
	}

	public static String getExternalLocation() {
		return SettingsStore.getInstance().getString("Home.Save.ExternalLocation", DEFAULT_EXTERNAL_LOCATION);
	}
	
	public static void setExternalLocation(String path) {
		SettingsStore.getInstance().putString("Home.Save.ExternalLocation", path);
	}

	public static long getExternalSerialNumber() {
		// Serial numbers are stored as longs and default to 1. This class only stores them and
		// never advances them.
		return SettingsStore.getInstance().getLong("Home.Save.ExternalSerialNumber", 1L);
	}

	public static void setExternalSerialNumber(long serialNumber) {
		SettingsStore.getInstance().putLong("Home.Save.ExternalSerialNumber", serialNumber);
	}

	public static String getCameraFilename() {
		return SettingsStore.getInstance().getString("Home.Save.CameraFilename", "IMG_{#date#}_{#time#}");
	}

	public static void setCameraFilename(String format) {
		SettingsStore.getInstance().putString("Home.Save.CameraFilename", format);
	}

	public static long getCameraSerialNumber() {
		return SettingsStore.getInstance().getLong("Home.Save.CameraSerialNumber", 1L);
	}

	public static void setCameraSerialNumber(long serialNumber) {
		SettingsStore.getInstance().putLong("Home.Save.CameraSerialNumber", serialNumber);
	}

	public static int getGalleryLocationId() {
		// Parses the digits before the first colon, so "3:/pictures" gives 3. When there is no
		// colon, the colon is at index 0, or the prefix is not an integer (the exception is
		// printed), the result is 1.
		String value = SettingsStore.getInstance().getString("Home.Save.GalleryLocation", DEFAULT_GALLERY_LOCATION_VALUE);
		int sep = value.indexOf(':');
		// sep > 0 rejects both a missing colon (-1) and an empty id (":path").
		if (sep > 0) {
			try {
				return Integer.parseInt(value.substring(0, sep));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 1;
	}

	public static String getGalleryLocationPath() {
		String value = SettingsStore.getInstance().getString("Home.Save.GalleryLocation", DEFAULT_GALLERY_LOCATION_VALUE);
		// Uses the same first-colon split as getGalleryLocationId. "3: /pictures " gives
		// "/pictures" after the trim, and a value without a usable separator yields the default
		// path.
		int sep = value.indexOf(':');
		if (sep > 0)
			return value.substring(sep + 1).trim();
		return DEFAULT_GALLERY_LOCATION;
	}

	public static void setGalleryLocation(int id, String path) {
		// The path is trimmed before storing, and a null path throws NullPointerException. Colons
		// inside the path are kept, because readers split only at the first colon.
		String value = String.valueOf(id) + ":" + path.trim();
		SettingsStore.getInstance().putString("Home.Save.GalleryLocation", value);
	}

	public static String getGalleryFilename() {
		return SettingsStore.getInstance().getString("Home.Save.GalleryFilename", "IMG_{#date#}_{#time#}");
	}

	public static void setGalleryFilename(String format) {
		SettingsStore.getInstance().putString("Home.Save.GalleryFilename", format);
	}

	public static String getNewFilename() {
		return SettingsStore.getInstance().getString("Home.Save.NewFilename", "IMG_{#date#}_{#time#}");
	}

	public static void setNewFilename(String format) {
		SettingsStore.getInstance().putString("Home.Save.NewFilename", format);
	}

	public static long getNewSerialNumber() {
		return SettingsStore.getInstance().getLong("Home.Save.NewSerialNumber", 1L);
	}

	public static void setNewSerialNumber(long serialNumber) {
		SettingsStore.getInstance().putLong("Home.Save.NewSerialNumber", serialNumber);
	}

	public static String getStorageFilename() {
		return SettingsStore.getInstance().getString("Home.Save.Storage.Filename", "{#name#}");
	}

	public static void setStorageFilename(String format) {
		SettingsStore.getInstance().putString("Home.Save.Storage.Filename", format);
	}

	public static long getStorageSerialNumber() {
		return SettingsStore.getInstance().getLong("Home.Save.Storage.SerialNumber", 1L);
	}

	public static void setStorageSerialNumber(long serialNumber) {
		SettingsStore.getInstance().putLong("Home.Save.Storage.SerialNumber", serialNumber);
	}

	public static int getGifBackgroundColor() {
		// 0xff000000 is fully opaque black in Android's ARGB int format. The other color getters
		// use the same default.
		return SettingsStore.getInstance().getInt("Home.Save.Gif.BackgroundColor", 0xff000000);
	}

	public static void setGifBackgroundColor(int color) {
		SettingsStore.getInstance().putInt("Home.Save.Gif.BackgroundColor", color);
	}

	public static String getGifColorMode() {
		return SettingsStore.getInstance().getString("Home.Save.Gif.ColorMode", "");
	}

	public static void setGifColorMode(String colorMode) {
		SettingsStore.getInstance().putString("Home.Save.Gif.ColorMode", colorMode);
	}

	public static int getPdfBackgroundColor() {
		return SettingsStore.getInstance().getInt("Home.Save.Pdf.BackgroundColor", 0xff000000);
	}

	public static void setPdfBackgroundColor(int color) {
		SettingsStore.getInstance().putInt("Home.Save.Pdf.BackgroundColor", color);
	}

	public static int getPdfSubsampling() {
		// Returned as stored with no validation; the default is 444.
		return SettingsStore.getInstance().getInt("Home.Save.Pdf.Subsampling", 444);
	}

	public static void setPdfSubsampling(int subsampling) {
		SettingsStore.getInstance().putInt("Home.Save.Pdf.Subsampling", subsampling);
	}

	public static int getJpegSubsampling() {
		return SettingsStore.getInstance().getInt("Home.Save.Jpeg.Subsampling", 444);
	}

	public static void setJpegSubsampling(int subsampling) {
		SettingsStore.getInstance().putInt("Home.Save.Jpeg.Subsampling", subsampling);
	}

	public static int getDefaultBackgroundColor() {
		return SettingsStore.getInstance().getInt("Home.Save.DefaultBackgroundColor", 0xff000000);
	}

	public static void setDefaultBackgroundColor(int color) {
		SettingsStore.getInstance().putInt("Home.Save.DefaultBackgroundColor", color);
	}

	public static String getMenuOrder() {
		return SettingsStore.getInstance().getString("Home.MenuOrder", "");
	}

	public static void setMenuOrder(String menuOrder) {
		SettingsStore.getInstance().putString("Home.MenuOrder", menuOrder);
	}

	public static String getTheme() {
		return SettingsStore.getInstance().getString("Theme", "");
	}

	public static void setTheme(String theme) {
		SettingsStore.getInstance().putString("Theme", theme);
	}

	public static boolean isHardwareAccelerated(int level) {
		// The default depends on the argument: level 127 gives false and 128 gives true. A stored
		// value overrides this default either way.
		boolean def = level >= 128;
		return SettingsStore.getInstance().getBoolean("Window.HardwareAcceleration", def);
	}

	public static void setHardwareAcceleration(boolean enable) {
		SettingsStore.getInstance().putBoolean("Window.HardwareAcceleration", enable);
	}

	public static boolean isStatusBarShown() {
		return SettingsStore.getInstance().getBoolean("Window.ShowStatusBar", false);
	}

	public static void setStatusBarShown(boolean value) {
		SettingsStore.getInstance().putBoolean("Window.ShowStatusBar", value);
	}

	public static boolean isForceBitmapInterpolation() {
		return SettingsStore.getInstance().getBoolean("Home.Canvas.ForceBitmapInterpolation", false);
	}

	public static void setForceBitmapInterpolation(boolean value) {
		SettingsStore.getInstance().putBoolean("Home.Canvas.ForceBitmapInterpolation", value);
	}

	public static int getUndoEnabled() {
		// Stored as an int rather than a boolean, with a default of 1.
		return SettingsStore.getInstance().getInt("Home.Undo.Enabled", 1);
	}

	public static void setUndoEnabled(int enabled) {
		SettingsStore.getInstance().putInt("Home.Undo.Enabled", enabled);
	}

	public static String getSamplingMode() {
		// Defaults to the literal "Ask" when nothing is stored.
		return SettingsStore.getInstance().getString("Home.SamplingMode", "Ask");
	}

	public static void setSamplingMode(String value) {
		SettingsStore.getInstance().putString("Home.SamplingMode", value);
	}

	public static String getFontDirectory() {
		return SettingsStore.getInstance().getString("Object.FontDirectory", DEFAULT_FONT_DIRECTORY);
	}

	public static void setFontDirectory(String value) {
		SettingsStore.getInstance().putString("Object.FontDirectory", value);
	}

	public static String getThumbnailScaleMode() {
		return SettingsStore.getInstance().getString("Home.Thumbnail.ScaleMode", "");
	}

	public static void setThumbnailScaleMode(String value) {
		SettingsStore.getInstance().putString("Home.Thumbnail.ScaleMode", value);
	}

	public static int getRecentMax() {
		// Defaults to 5 when nothing is stored.
		return SettingsStore.getInstance().getInt("Home.Recent.Max", 5);
	}

	public static void setRecentMax(int value) {
		SettingsStore.getInstance().putInt("Home.Recent.Max", value);
	}

	public static int getMagnifierSize() {
		int res = SettingsStore.getInstance().getInt("Home.Magnifier.Size", 80);
		// Any stored value below 30 is replaced by 80 (20 becomes 80, 30 stays 30).
		// setMagnifierSize writes its argument without this check.
		return res < 30 ? 80 : res;
	}

	public static void setMagnifierSize(int value) {
		SettingsStore.getInstance().putInt("Home.Magnifier.Size", value);
	}

	public static String getMagnifierList() {
		return SettingsStore.getInstance().getString("Home.Magnifier.List", "");
	}

	public static void setMagnifierList(String value) {
		SettingsStore.getInstance().putString("Home.Magnifier.List", value);
	}

	/**
	 * Matches by substring rather than by whole item, so "ab" is found in a list string containing
	 * "xabc". An empty item matches any non-null list.
	 */
	public static boolean isInMagnifierList(String item) {
		String value = getMagnifierList();
		// If the stored list comes back null, the method returns false.
		if (value != null)
			return value.contains(item);
		return false;
	}

	public static int getMaxResolutionRatio() {
		int val = SettingsStore.getInstance().getInt("Home.MaxResolutionRatio", 100);
		// Clamped on read, so 30 becomes 50 and 120 becomes 100. The setter stores the raw value.
		return Math.min(Math.max(val, 50), 100); // 50~100%
	}

	public static void setMaxResolutionRatio(int value) {
		SettingsStore.getInstance().putInt("Home.MaxResolutionRatio", value);
	}

	public static int getBrightness() {
		// Defaults to -1 when nothing has been stored.
		return SettingsStore.getInstance().getInt("Home.Brightness", -1);
	}

	public static void setBrightness(int value) {
		SettingsStore.getInstance().putInt("Home.Brightness", value);
	}

	public static int getCanvasBackgroundColor() {
		return SettingsStore.getInstance().getInt("Home.Canvas.BackgroundColor", 0xff000000);
	}

	public static void setCanvasBackgroundColor(int value) {
		SettingsStore.getInstance().putInt("Home.Canvas.BackgroundColor", value);
	}
}
