/*
 * Builds a 12-int mixing matrix from three channel options and passes it to a native channel
 * mixer. Each option writes its four percentages (R, G, B, C) into its own row at offsets 0, 4 and
 * 8. With the defaults this gives 100,0,0,0 / 0,100,0,0 / 0,0,100,0, an identity mix.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.Param;
import app.res.LocaleManager;
import lib.image.filter.jni.LNativeFilter;

public class ChannelMixerFilter extends ImageFilter
{
	/**
	 * Reused on every call; all 12 slots are overwritten before use.
	 */
	private int[] mixMatrix = new int[12];

	public ChannelMixerFilter(Context context, String key, String title)
	{
		super(context, key, title);

		Param p;
		p = new ChannelSelectOption("Red", LocaleManager.getString2(context, 93), 0);
		addParam(p);
		p = new ChannelSelectOption("Green", LocaleManager.getString2(context, 94), 1);
		addParam(p);
		p = new ChannelSelectOption("Blue", LocaleManager.getString2(context, 95), 2);
		addParam(p);
	}

	@Override
	public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview)
	{
		ChannelSelectOption p;

		// getParam indexes follow the add order in the constructor, so the options must stay red,
		// green, blue.
		p = (ChannelSelectOption)getParam(0);
		p.writeTo(mixMatrix, 0);
		p = (ChannelSelectOption)getParam(1);
		p.writeTo(mixMatrix, 4);
		p = (ChannelSelectOption)getParam(2);
		p.writeTo(mixMatrix, 8);

		LNativeFilter.applyChannelMixer(src, dst, mixMatrix);
		return null;
	}

	@Override
	public int getFlags()
	{
		return 2055;
	}
}
