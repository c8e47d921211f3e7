package app.res;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Tiled background that sits behind images and colour swatches, so transparent pixels show as a
 * checkerboard. The name picks the tile: "editor" (the editing canvas, dark), "colorcodeview"
 * (small light cells for colour swatches), "dialog" (light, usually drawn with DST_OVER behind a
 * preview), null or anything else (light). An xfermode, when given, is used to draw the tiles.
 */
public class StringDrawable extends Drawable {

    private final Paint paint = new Paint();

    public StringDrawable(Context context, String name) {
        this(context, name, null);
    }

    public StringDrawable(Context context, String name, PorterDuffXfermode xfermode) {
        int cellDp;
        int color1;
        int color2;
        if ("editor".equals(name)) {
            cellDp = 12;
            color1 = 0xFF404040;
            color2 = 0xFF303030;
        } else if ("colorcodeview".equals(name)) {
            cellDp = 4;
            color1 = 0xFFFFFFFF;
            color2 = 0xFFCCCCCC;
        } else if ("dialog".equals(name)) {
            cellDp = 8;
            color1 = 0xFFF0F0F0;
            color2 = 0xFFC8C8C8;
        } else {
            cellDp = 8;
            color1 = 0xFFFFFFFF;
            color2 = 0xFFD0D0D0;
        }
        int cell = Math.max(1, LocaleManager.dpToPx(context, cellDp));
        Bitmap tile = Bitmap.createBitmap(cell * 2, cell * 2, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(tile);
        c.drawColor(color1);
        Paint p = new Paint();
        p.setColor(color2);
        c.drawRect(cell, 0, cell * 2, cell, p);
        c.drawRect(0, cell, cell, cell * 2, p);
        paint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        if (xfermode != null) {
            paint.setXfermode(xfermode);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return (paint.getAlpha() == 255 && paint.getXfermode() == null) ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
