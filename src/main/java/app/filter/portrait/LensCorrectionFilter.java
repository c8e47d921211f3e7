/*
 * Hands the amount and a Fit/Fill choice to native lens correction. applyFilter scales the integer
 * amount down by 100 and turns the choice into 0f for Fit or 1f for Fill. Only a non-zero amount
 * marks the filter as changed.
 */
package app.filter.portrait;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.res.LocaleManager;
import app.filter.ChoiceOption;
import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.filter.jni.LNativeFilter;

class LensCorrectionFilter extends ImageFilter {

	public LensCorrectionFilter(Context context, String name, String text) {
		super(context, name, text);

		// Param 1: Amount -200..200
		IntParam amount = new IntParam("Amount", LocaleManager.getString2(context, 152), -200, 200, 0);
		amount.setDivisor(100);
		addParam(amount);

		// Param 2: Scale mode
		ChoiceOption.ChoiceItem[] modes = new ChoiceOption.ChoiceItem[] { //
				new ChoiceOption.ChoiceItem("Fit", LocaleManager.getString2(context, 126)), //
				new ChoiceOption.ChoiceItem("Fill", LocaleManager.getString2(context, 127)), //
		};
		addParam(new ChoiceOption("ScaleMode", LocaleManager.getString2(context, 125), modes, 0));
	}

	@Override
	public Rect applyFilter(Bitmap src, Bitmap dst, boolean previewOnly) {
		// Obtain options value
		IntParam amount = (IntParam) getParam(0);
		ChoiceOption scaleMode = (ChoiceOption) getParam(1);
		// For example, an amount of -50 becomes -0.5f, and choosing Fill passes 1f. isFinalOutput
		// is passed to the native call as is.
		LNativeFilter.applyLensCorrection(src, dst, amount.getValue() / 100f, scaleMode.getSelectedIndex() == 0 ? 0f : 1f,
				isFinalOutput());
		return null;
	}

	@Override
	public int getFlags() {
		return 769;
	}

	@Override
	public boolean isPreviewable() {
		return true;
	}

	@Override
	public String getHint() {
		return LocaleManager.getString2(getContext(), 551);
	}

	@Override
	public boolean isChanged() {
		IntParam amount = (IntParam) getParam(0);
		// The scale mode is ignored here, so choosing Fill with an amount of 0 still reports no
		// change.
		return amount.getValue() != 0;
	}

}
