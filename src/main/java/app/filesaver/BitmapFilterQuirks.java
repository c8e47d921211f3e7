/*
 * Caches the per-device result in a static field, so the manufacturer check and its log line run
 * at most once per process while detectLargeBitmap is false.
 */
package app.filesaver;

import android.os.Build;

import java.util.Locale;

import app.log.LogHelper;

/**
 * Tells whether bitmap filtering needs a workaround, either because the caller asks for it
 * or because the device is known to have broken bitmap filtering.
 */
public class BitmapFilterQuirks {
	/**
	 * -1 means not yet checked, 0 means this device is unaffected, and 1 means it is affected.
	 */
	private static int brokenFilterState = -1;

    /**
     * A true detectLargeBitmap returns true without computing the cache. Otherwise Motorola counts
     * as affected up to API 23 and the listed makers only below it. For example, an ASUS device on
     * API 23 caches 0, while a Motorola device on API 23 caches 1.
     */
    public static boolean needsFilterWorkaround(boolean detectLargeBitmap) {
		boolean broken = false;
		if (detectLargeBitmap) {
			broken = true;
		} else if (BitmapFilterQuirks.brokenFilterState < 0) {
			BitmapFilterQuirks.brokenFilterState = 0;
			String manufacturerStr = Build.MANUFACTURER;
			// Upper-casing with Locale.US keeps the comparison independent of the default locale;
			// a null manufacturer matches no branch and caches 0.
			String manufacturer = manufacturerStr != null ? manufacturerStr.toUpperCase(Locale.US) : "";
			if ("MOTOROLA".equals(manufacturer)) {
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
					BitmapFilterQuirks.brokenFilterState = 1;
				}
			} else if ("ZTE".equals(manufacturer) || "ASUS".equals(manufacturer) || "KYOCERA".equals(manufacturer) ||
					"MICROMAX".equals(manufacturer) || "HP".equals(manufacturer) || "BLU".equals(manufacturer) ||
					"BQ".equals(manufacturer) || "HISENSE".equals(manufacturer) || "HYUNDAI".equals(manufacturer)) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					BitmapFilterQuirks.brokenFilterState = 1;
				}
			}
			LogHelper.info(BitmapFilterQuirks.class, "sBrokenFilterBitmap: " + BitmapFilterQuirks.brokenFilterState + " (" + manufacturer + ")");
		}
		return BitmapFilterQuirks.brokenFilterState > 0 || broken;
	}
}
