/*
 * Builds three 256-entry lookup maps, one per RGB channel, from three slider values and applies
 * them with a native color-map call. Six float curve tables are filled once in the constructor.
 * Each apply writes the sliders into the adjust arrays, rebuilds the maps through buildTables,
 * then maps src into dst.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;
import app.res.LocaleManager;
import lib.image.filter.jni.LNativeFilter;

public class ColorBalanceFilter extends ImageFilter
{
	private final float[] highLut = new float[256];
	private final float[] midLut = new float[256];
	private final float[] shadowLut = new float[256];
	private final float[] highLutAlt = new float[256];
	private final float[] midLutAlt = new float[256];
	private final float[] shadowLutAlt = new float[256];

	/**
	 * Indexes 0, 1 and 2 select which curve pair is used at each of the three steps in
	 * buildTables. applyFilter only ever writes index 1, and resetAdjust leaves 0 and 2 at zero.
	 */
	private final float[] shadowAdjust = new float[3];
	private final float[] midAdjust = new float[3];
	private final float[] highAdjust = new float[3];

	private final int[] redMap = new int[256];
	private final int[] greenMap = new int[256];
	private final int[] blueMap = new int[256];

	public ColorBalanceFilter(Context context, String key, String title)
	{
		super(context, key, title);

		initCurves();
		resetAdjust();

		IntParam p;

		// Shows the stored integer divided by ten, matching the division in applyFilter, so 1000
		// displays as 100.0.
		IntParam.ValueFormatter formatter = new IntParam.ValueFormatter()
		{
			@Override
			public String format(int v)
			{
				return "" + v / 10.0f;
			}
		};

		p = new IntParam("Red", LocaleManager.getString2(context, 93), -1000, 1000, 0);
		p.setFormatter(formatter);
		addParam(p);

		p = new IntParam("Green", LocaleManager.getString2(context, 94), -1000, 1000, 0);
		p.setFormatter(formatter);
		addParam(p);

		p = new IntParam("Blue", LocaleManager.getString2(context, 95), -1000, 1000, 0);
		p.setFormatter(formatter);
		addParam(p);
	}

	private void buildTables()
	{
		final float[][] xv = new float[3][];
		final float[][] yv = new float[3][];
		final float[][] zv = new float[3][];

		// A positive adjust picks the plain table; zero or negative picks the Alt one. The two mid
		// tables hold the same values, so the sign makes no difference at step 1.
		xv[0] = shadowAdjust[0] > 0 ? shadowLut : shadowLutAlt;
		xv[1] = shadowAdjust[1] > 0 ? midLut : midLutAlt;
		xv[2] = shadowAdjust[2] > 0 ? highLut : highLutAlt;

		yv[0] = midAdjust[0] > 0 ? shadowLut : shadowLutAlt;
		yv[1] = midAdjust[1] > 0 ? midLut : midLutAlt;
		yv[2] = midAdjust[2] > 0 ? highLut : highLutAlt;

		zv[0] = highAdjust[0] > 0 ? shadowLut : shadowLutAlt;
		zv[1] = highAdjust[1] > 0 ? midLut : midLutAlt;
		zv[2] = highAdjust[2] > 0 ? highLut : highLutAlt;

		for (int i = 0; i < 256; ++i)
		{
			int r = i;
			// Each step adds adjust times the curve at the current value. The compound assignment
			// truncates toward zero, and the clamp keeps the result a valid index for the next
			// table.
			r += shadowAdjust[0] * xv[0][r];
			r = Math.min(Math.max(r, 0), 255);
			r += shadowAdjust[1] * xv[1][r];
			r = Math.min(Math.max(r, 0), 255);
			r += shadowAdjust[2] * xv[2][r];
			r = Math.min(Math.max(r, 0), 255);

			int g = i;
			g += midAdjust[0] * yv[0][g];
			g = Math.min(Math.max(g, 0), 255);
			g += midAdjust[1] * yv[1][g];
			g = Math.min(Math.max(g, 0), 255);
			g += midAdjust[2] * yv[2][g];
			g = Math.min(Math.max(g, 0), 255);

			int b = i;
			b += highAdjust[0] * zv[0][b];
			b = Math.min(Math.max(b, 0), 255);
			b += highAdjust[1] * zv[1][b];
			b = Math.min(Math.max(b, 0), 255);
			b += highAdjust[2] * zv[2][b];
			b = Math.min(Math.max(b, 0), 255);

			// Red follows shadowAdjust, green midAdjust and blue highAdjust, so each slider drives
			// only its own channel.
			redMap[i] = r;
			greenMap[i] = g;
			blueMap[i] = b;
		}
	}

	private void initCurves()
	{
		float x;
		for (int i = 0; i < 256; ++i)
		{
			x = i;
			// t0 rises from 0.075 at 0, through 0.575 at 16, to about 1.016 at 255. t1 is a
			// parabola that peaks at 0.667 at 127, is zero at 0 and is slightly negative at 255.
			float t0 = 1.075f - 1 / ((x / 16) + 1);
			x = (x - 127) / 127;
			float t1 = (1 - x * x) * 0.667f;

			shadowLut[i] = t0;
			// The Alt shadow table and the plain high table are mirror images of t0, and the Alt
			// high table equals the plain shadow table.
			shadowLutAlt[255 - i] = t0;
			midLut[i] = t1;
			midLutAlt[i] = t1;
			highLut[255 - i] = t0;
			highLutAlt[i] = t0;
		}
	}

	private void resetAdjust()
	{
		for (int i = 0; i <= 2; ++i)
		{
			shadowAdjust[i] = 0.0f;
			midAdjust[i] = 0.0f;
			highAdjust[i] = 0.0f;
		}
	}

	@Override
	public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview)
	{
		IntParam p;
		float x, y, z;
		p = (IntParam) getParam(0);
		x = p.getValue() / 10.0f;
		p = (IntParam) getParam(1);
		y = p.getValue() / 10.0f;
		p = (IntParam) getParam(2);
		z = p.getValue() / 10.0f;

		// With only index 1 set, the red map reduces to clamp(i + x * midLut[i]). For example,
		// slider 500 gives x = 50, so i = 127 maps to 127 + 33.35, truncated to 160, while 0 stays
		// 0.
		shadowAdjust[1] = x;
		midAdjust[1] = y;
		highAdjust[1] = z;

		buildTables();
		LNativeFilter.applyColorMapRGB(src, dst, redMap, greenMap, blueMap);
		return null;
	}

	@Override
	public int getFlags()
	{
		return 2055;
	}
}
