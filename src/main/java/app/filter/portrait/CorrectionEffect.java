package app.filter.portrait;

import android.content.Context;

import app.filter.basic.CopyFilter;
import app.res.LocaleManager;
import app.filter.ImageFilter;

public class CorrectionEffect {

	/**
	 * Builds new filter instances on every call; array order is list order. Both perspective
	 * filters share string 133, so the legacy one gets " II" to tell them apart.
	 */
	public static ImageFilter[] getFilters(Context paramContext) {
		return new ImageFilter[] { 
				new CopyFilter(paramContext, "CopyFilter", LocaleManager.getString(paramContext, 476)), //
				new ColorTemperatureFilter(paramContext, "ColorTemperatureFilter", LocaleManager.getString(paramContext, 436)), //
				new WhiteBalanceFilter(paramContext, "WhiteBalanceFilter", LocaleManager.getString(paramContext, 543)), //
				new BacklightCorrectionFilter(paramContext, "BacklightCorrectionFilter", LocaleManager.getString(paramContext, 544)), //
				new StretchFilter(paramContext, "PerspectiveNewCorrectionFilter", LocaleManager.getString(paramContext, 133)), //
				new PerspectiveLegacyCorrectionFilter(paramContext, "PerspectiveLegacyCorrectionFilter", LocaleManager.getString(paramContext, 133) + " II"), //

				new LensCorrectionFilter(paramContext, "LensCorrectionFilter", LocaleManager.getString(paramContext, 545)), //
				new RedEyeFilter(paramContext, "RedEyeCorrectionFilter", LocaleManager.getString(paramContext, 546)), //
				new WhitenFilter(paramContext, "WhitenCorrectionFilter", LocaleManager.getString(paramContext, 547)), //
		};
	}

	/**
	 * A shorter list built the same way: copy, temperature, backlight and lens correction.
	 */
	public static ImageFilter[] getLightFilters(Context paramContext) {
		return new ImageFilter[] { 
				new CopyFilter(paramContext, "CopyFilter", LocaleManager.getString(paramContext, 476)), //
				new ColorTemperatureFilter(paramContext, "ColorTemperatureFilter", LocaleManager.getString(paramContext, 436)), //
				new BacklightCorrectionFilter(paramContext, "BacklightCorrectionFilter", LocaleManager.getString(paramContext, 544)), //
				new LensCorrectionFilter(paramContext, "LensCorrectionFilter", LocaleManager.getString(paramContext, 545)), //
		};
	}

	
}
