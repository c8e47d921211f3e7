package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.IntParam;
import app.filter.basic.BaseColorFilter;
import app.res.LocaleManager;
import lib.image.filter.jni.LNativeFilter;

/**
 * Cross-processed film look: an S-curve on red and green for contrast and a flattened blue
 * channel (lifted blacks, lowered whites), both blended towards identity by Amount.
 */
class CrossProcessFilter extends BaseColorFilter {

	private final int[] curve = new int[256];
	private final int[] blue = new int[256];

	public CrossProcessFilter(Context context, String name, String title) {
		super(context, name, title);

		IntParam amount = new IntParam("Amount", LocaleManager.getString2(context, 152), 0, 100, 100);
		addParam(amount);
	}

	@Override
	public Rect applyFilter(Bitmap source, Bitmap dest, boolean isPreview) {
		int amount = ((IntParam) getParam(0)).getValue();

		buildCurve(modeSCurve, amount, curve);
		// Blue is compressed into 32..223; amount 100 gives the full compression.
		for (int i = 0; i < 256; i++) {
			int flat = 32 + i * 191 / 255;
			blue[i] = i + (flat - i) * amount / 100;
		}

		LNativeFilter.applyColorMapRGB(source, dest, curve, curve, blue);
		return null;
	}

	@Override
	public int getFlags() {
		return 2055;
	}
}
