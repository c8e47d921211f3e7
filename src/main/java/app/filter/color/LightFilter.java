/*
 * Applies a fixed 4x5 color matrix whose difference from identity scales with one amount slider.
 * It boosts each color channel, adds small per-channel offsets and leaves alpha untouched.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.IntParam;
import app.filter.basic.BaseColorMatrixFilter;
import app.res.LocaleManager;

class LightFilter extends BaseColorMatrixFilter
{
	public LightFilter(Context context, String key, String title)
	{
		super(context, key, title);

		IntParam p = new IntParam("Amount", LocaleManager.getString2(context, 152), 50, 100, 100);
		addParam(p);
	}

	@Override
	public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview)
	{
		IntParam p = (IntParam) getParam(0);
		// The value is divided by 100, so 100 gives 1.0 and 50 gives 0.5.
		float amount = p.getValue() / 100.0f;

		float[] mat = new float[20];

		// Each row holds R, G, B and A weights plus an offset scaled by 255. At amount 1.0 every
		// color row sums to about 1.3, so a mid gray is brightened, and the three offsets are
		// -7.65, +12.75 and -5.1.
		mat[ 0] = 1 + 0.438f * amount;
		mat[ 1] = -0.122f * amount;
		mat[ 2] = -0.016f * amount;
		mat[ 3] = 0.0f;
		mat[ 4] = -0.03f * amount * 255.0f;

		mat[ 5] = -0.062f * amount;
		mat[ 6] = 1 + 0.378f * amount;
		mat[ 7] = -0.016f * amount;
		mat[ 8] = 0.0f;
		mat[ 9] = 0.05f * amount * 255.0f;

		mat[10] = -0.062f * amount;
		mat[11] = -0.122f * amount;
		mat[12] = 1 + 0.483f * amount;
		mat[13] = 0.0f;
		mat[14] = -0.02f * amount * 255.0f;

		// The alpha row is identity, so transparency is kept.
		mat[15] = 0.0f;
		mat[16] = 0.0f;
		mat[17] = 0.0f;
		mat[18] = 1.0f;
		mat[19] = 0.0f;

		applyColorMatrix(src, dst, mat);
		return null;
	}

	@Override
	public int getFlags()
	{
		return 2055;
	}
}
