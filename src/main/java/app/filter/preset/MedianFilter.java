/*
 * Median filter with a 3x3, 5x5 or 7x7 mask chosen from a three-item choice that starts at 3x3.
 * The chosen index is turned into the native radius before the native median call writes into
 * dest.
 */
package app.filter.preset;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ChoiceOption;
import app.filter.ImageFilter;

import app.res.LocaleManager;

import lib.image.filter.jni.LNativeFilter;

class MedianFilter extends ImageFilter {

	public MedianFilter(Context context, String name, String title) {
		super(context, name, title);

		ChoiceOption.ChoiceItem[] choices = new ChoiceOption.ChoiceItem[] {
				new ChoiceOption.ChoiceItem("3x3", LocaleManager.getString2(context, 554)),
				new ChoiceOption.ChoiceItem("5x5", LocaleManager.getString2(context, 555)),
				new ChoiceOption.ChoiceItem("7x7", LocaleManager.getString2(context, 556))
		};

		addParam(new ChoiceOption("MaskSize", LocaleManager.getString2(context, 462), choices, 0));
	}

	@Override
	public Rect applyFilter(Bitmap source, Bitmap dest, boolean isPreview) {
		int selMask = ((ChoiceOption)getParam(0)).getSelectedIndex();
		// native radius: 1 for 3x3, 2 for 5x5, 3 for 7x7
		int maskSize = 3;
		switch (selMask) {
		case 0: maskSize = 1; break;
		case 1: maskSize = 2; break;
		}

		LNativeFilter.applyMedian(source, dest, maskSize);

		return null;
	}

	@Override
	public int getFlags() {
		// This filter returns 71 from getFlags, unlike the color filters, which return 2055.
		return 71;
	}
}
