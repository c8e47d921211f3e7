/*
 * Copies the source into the destination and, outside preview, flood-fills the destination from
 * the last touched point with the chosen color and tolerance. The seed is kept in a two-int field
 * between calls, so a later run without a new touch reuses it. reset moves the seed to -1, which
 * makes applyFilter skip the fill until another touch arrives.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ColorParam;
import app.filter.ImageFilter;
import app.filter.IntParam;
import app.res.LocaleManager;
import lib.image.filter.jni.LNativeFilter;

public class BucketFillFilter extends ImageFilter
{
	private final int[] seedPoint = new int[2];

	public BucketFillFilter(Context context, String key, String title)
	{
		super(context, key, title);

		ColorParam p = new ColorParam("NewColor", LocaleManager.getString2(context, 459), 0xffffffff, 11);
		addParam(p);
		IntParam p2 = new IntParam("Tolerance", LocaleManager.getString2(context, 154), 1, 100, 50);
		p2.setGridListener(new IntParam.GridParamListener());
		addParam(p2);
	}

	@Override
	public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview)
	{
		ColorParam p = (ColorParam) getParam(0);
		int color = p.getColor();

		IntParam p2 = (IntParam) getParam(1);
		int tolerance = p2.getValue();

		// remember the last touched point as the fill seed
		int[] touchPoint = getTouchPoint();
		// A null touch point leaves the previous seed in place rather than clearing it.
		if (touchPoint != null)
		{
			seedPoint[0] = touchPoint[0];
			seedPoint[1] = touchPoint[1];
		}

		try
		{
			// The copy runs first so dst holds the unfilled image even when the fill is skipped
			// below; a failure here is only printed and processing continues.
			LNativeFilter.copyPixels(src, dst);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Preview never fills. A seed outside the bitmap, such as the -1 set by reset, also
		// returns with just the plain copy.
		if (preview || seedPoint[0] < 0 || seedPoint[0] >= dst.getWidth() || seedPoint[1] < 0 || seedPoint[1] >= dst.getHeight())
		{
			return null;
		}

		try
		{
			// The fill changes dst in place, starting at the seed and spreading within the
			// tolerance.
			LNativeFilter.applyFloodFill(dst, seedPoint[0], seedPoint[1], tolerance, 0, color);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public String getHint()
	{
		return LocaleManager.getString2(getContext(), 549);
	}

	@Override
	public boolean requiresTouch()
	{
		return true;
	}

	@Override
	public void reset()
	{
		seedPoint[0] = -1;
		seedPoint[1] = -1;
	}

	@Override
	public int getFlags()
	{
		return 1;
	}
}
