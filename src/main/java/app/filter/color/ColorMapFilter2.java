/*
 * Builds a 256-entry tone curve from the Amount slider with the inherited buildCurve in soft-light
 * mode, then applies it through native code to the red, green and blue channels alike.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.filter.IntParam;
import app.filter.basic.BaseColorFilter;
import app.res.LocaleManager;
import lib.image.filter.jni.LNativeFilter;

public class ColorMapFilter2 extends BaseColorFilter {

    /**
     * One table is kept for the filter's lifetime, and each applyFilter call overwrites it before
     * use.
     */
    private final int[] lookupTable = new int[256];

    public ColorMapFilter2(Context context, String key, String title) {
        super(context, key, title);

        IntParam iParam = new IntParam("Amount", LocaleManager.getString2(context, 152), 0, 100, 30);
        iParam.setScale(100);
        addParam(iParam);
    }

    @Override
    public int getFlags() {
        return 2055;
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
        int v = ((IntParam)getParam(0)).getValue();
        int[] map = lookupTable;
        buildCurve(modeSoftLight, v, map);
        // The same table goes in as all three channels, so each channel gets the same mapping.
        LNativeFilter.applyColorMapRGB(src, dst, map, map, map);
        return null;
    }

}
