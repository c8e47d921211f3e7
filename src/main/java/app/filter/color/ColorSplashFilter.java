/*
 * Keeps the colors near one reference pixel and passes that pixel's color, a tolerance and a
 * saturation shift to a native color-splash routine. touchPoint lasts across calls, so the last
 * touch stays in effect until reset sets it to (-1, -1). That value fails the bounds check, and
 * the filter then copies the source unchanged.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import app.filter.ImageFilter;
import app.filter.IntParam;
import app.res.LocaleManager;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.jni.LNativeFilter;

class ColorSplashFilter extends ImageFilter {

    /**
     * Holds the point in source pixels. Before reset has run, the array is {0, 0}, which passes
     * the bounds check as the top-left pixel.
     */
    private final int[] touchPoint = new int[2];
    private final Paint paint;

    public ColorSplashFilter(Context context, String name, String title) {
        super(context, name, title);

        IntParam tParam = new IntParam("Tolerance", LocaleManager.getString2(context, 154), 0, 180, 50);
        tParam.setGridListener(new IntParam.GridParamListener());
        addParam(tParam);

        IntParam sParam = new IntParam("Saturation", LocaleManager.getString2(context, 435), -50, 50, 0);
        sParam.setGridListener(new IntParam.GridParamListener());
        addParam(sParam);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        // SRC mode makes the fallback copy replace the dst pixels, alpha included.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        this.paint = paint;
    }

    @Override
    public int getFlags() {
        return 1;
    }

    @Override
    public boolean requiresTouch() {
        return true;
    }

    @Override
    public String getHint() {
        return LocaleManager.getString2(getContext(), 548);
    }

    @Override
    public void reset() {
        touchPoint[0] = -1;
        touchPoint[1] = -1;
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
        // Both sliders are multiplied by 10: a tolerance of 50 becomes 500, and the saturation
        // range -50..50 becomes -500..500.
        int hd = ((IntParam) getParam(0)).getValue() * 10;
        int s = ((IntParam) getParam(1)).getValue() * 10;

        // A null result keeps the previous point instead of clearing it.
        int[] p = getTouchPoint();
        if (p != null) {
            touchPoint[0] = p[0];
            touchPoint[1] = p[1];
        }
        // Preview ignores the touch and uses the center, e.g. (100, 50) for a 200x100 source.
        if (preview) {
            touchPoint[0] = src.getWidth() / 2;
            touchPoint[1] = src.getHeight() / 2;
        }

        // point within image bounds ?
        // yes, apply color splash
        if (touchPoint[0] >= 0 && touchPoint[0] < src.getWidth() &&
                touchPoint[1] >= 0 && touchPoint[1] < src.getHeight()) {
            // If getPixel or the native call throws, the trace is printed and the code falls
            // through to the plain copy below.
            try {
                int refColor = src.getPixel(touchPoint[0], touchPoint[1]);
                LNativeFilter.applyColorSplashHue(src, dst, refColor, hd, -1, s, true);
                return null;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        // otherwise copy the source as is
        Canvas canvas = new Canvas(dst);
        BitmapUtils.drawBitmap(canvas, src, 0, 0, paint, false);
        BitmapUtils.releaseCanvas(canvas);
        return null;
    }
}
