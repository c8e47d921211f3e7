/*
 * Factory methods that each build a new array holding a copy filter and a median filter with
 * localized titles. Both methods currently give the same contents, and each call creates fresh
 * instances, so callers never share filter state.
 */
package app.filter.preset;

import android.content.Context;

import app.filter.ImageFilter;

import app.filter.basic.CopyFilter;

import app.res.LocaleManager;

public class FilterPresets {

	public static ImageFilter[] createPresets(Context context) {
		return new ImageFilter[] {
			new CopyFilter(context, "CopyFilter", LocaleManager.getString2(context, 476)),
			new MedianFilter(context, "MedianFilter", LocaleManager.getString2(context, 553)) };
	}

	public static ImageFilter[] createDefaultPresets(Context context) {
		return new ImageFilter[] {
			new CopyFilter(context, "CopyFilter", LocaleManager.getString2(context, 476)),
			new MedianFilter(context, "MedianFilter", LocaleManager.getString2(context, 553)) };
	}

}
