package app.effect.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.filter.ColorParam;
import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.bitmap.BitmapUtils;
import app.res.LocaleManager;

/**
 * Draws a coloured outline around the opaque pixels of the image (e.g. a cut-out), then the image
 * on top. Thickness is relative to the shorter side, like StrokeFilter.
 */
class ColorFilter2 extends ImageFilter {

    private final Paint paint;

    public ColorFilter2(Context context, String id, String name) {
        super(context, id, name);

        IntParam thicknessParam = new IntParam("Thickness", LocaleManager.getString2(context, 151), 1, 100, 10);
        thicknessParam.setScale(100);
        addParam(thicknessParam);
        addParam(new ColorParam("Color", LocaleManager.getString2(context, 135), 0xFFFFFFFF, 3));

        paint = createPaint();
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
        int thicknessPer = ((IntParam) getParam(0)).getValue();
        int color = ((ColorParam) getParam(1)).getValue();

        // Thickness is the shorter side times Thickness/400. For example, 800 at 10 gives 20.
        float p = Math.min(src.getWidth(), src.getHeight()) * thicknessPer / 400f;

        Canvas canvas = new Canvas(dst);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // The alpha mask drawn in the outline colour at offsets on rings up to the thickness
        // dilates the opaque area.
        Bitmap mask = src.extractAlpha();
        paint.setColor(color);
        int rings = Math.max(1, (int) Math.ceil(p / 2));
        for (int r = 1; r <= rings; r++) {
            float radius = p * r / rings;
            int steps = Math.max(8, (int) Math.ceil(2 * Math.PI * radius / 2));
            for (int i = 0; i < steps; i++) {
                double a = 2 * Math.PI * i / steps;
                canvas.drawBitmap(mask, (float) (radius * Math.cos(a)), (float) (radius * Math.sin(a)), paint);
            }
        }
        mask.recycle();

        paint.setColor(0xFFFFFFFF);
        BitmapUtils.drawBitmap(canvas, src, 0, 0, null, false);
        BitmapUtils.releaseCanvas(canvas);
        return null;
    }

    @Override
    public int getFlags() {
        return 2049;
    }
}
