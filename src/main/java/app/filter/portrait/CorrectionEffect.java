/*
 * Builds arrays of correction filters for the caller. getFilters returns nine filters and
 * getLightFilters returns a four-filter subset, and both start with a CopyFilter. Each call
 * creates new instances, so no filter state is shared between the arrays or between calls. Each
 * filter gets a fixed identifier string and a label looked up through LocaleManager.
 */
package app.filter.portrait;

import android.content.Context;

import app.filter.basic.CopyFilter;
import app.res.LocaleManager;
import app.filter.ImageFilter;

public class CorrectionEffect {

	public static ImageFilter[] getFilters(Context paramContext) {
		// StretchFilter is registered under the identifier "PerspectiveNewCorrectionFilter". The
		// legacy filter reuses the same label plus " II" so the two labels differ.
		return new ImageFilter[] { 
				new CopyFilter(paramContext, "CopyFilter", LocaleManager.getString2(paramContext, 476)), //
				new ColorTemperatureFilter(paramContext, "ColorTemperatureFilter", LocaleManager.getString2(paramContext, 436)), //
				new WhiteBalanceFilter(paramContext, "WhiteBalanceFilter", LocaleManager.getString2(paramContext, 543)), //
				new BacklightCorrectionFilter(paramContext, "BacklightCorrectionFilter", LocaleManager.getString2(paramContext, 544)), //
				new StretchFilter(paramContext, "PerspectiveNewCorrectionFilter", LocaleManager.getString2(paramContext, 133)), //
				new PerspectiveLegacyCorrectionFilter(paramContext, "PerspectiveLegacyCorrectionFilter", LocaleManager.getString2(paramContext, 133) + " II"), //

				new LensCorrectionFilter(paramContext, "LensCorrectionFilter", LocaleManager.getString2(paramContext, 545)), //
				new RedEyeFilter(paramContext, "RedEyeCorrectionFilter", LocaleManager.getString2(paramContext, 546)), //
				new WhitenFilter(paramContext, "WhitenCorrectionFilter", LocaleManager.getString2(paramContext, 547)), //
		};
	}

	public static ImageFilter[] getLightFilters(Context paramContext) {
		// The subset keeps the copy, temperature, backlight and lens filters, in the same relative
		// order as getFilters.
		return new ImageFilter[] { 
				new CopyFilter(paramContext, "CopyFilter", LocaleManager.getString2(paramContext, 476)), //
				new ColorTemperatureFilter(paramContext, "ColorTemperatureFilter", LocaleManager.getString2(paramContext, 436)), //
				new BacklightCorrectionFilter(paramContext, "BacklightCorrectionFilter", LocaleManager.getString2(paramContext, 544)), //
				new LensCorrectionFilter(paramContext, "LensCorrectionFilter", LocaleManager.getString2(paramContext, 545)), //
		};
	}

	
}
