/*
 * Crops the source to an ellipse the size of dst and surrounds it with a colored elliptical ring.
 * Dst is cleared and the outer oval is filled with the ring color. The oval inset by p is then
 * filled from the source through a shader, so only the outer band keeps the color. Corners outside
 * the oval stay transparent, and the method returns null.
 */
package app.effect.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import app.filter.ColorParam;
import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.bitmap.BitmapUtils;
import app.res.LocaleManager;

class StrokeCircularFilter extends ImageFilter {

    private final RectF bounds;
    private final Paint paint;
    private final Path path;

    public StrokeCircularFilter(Context context, String id, String name) {
        super(context, id, name);

        IntParam thicknessParam = new IntParam("Thickness", LocaleManager.getString2(context, 151), 1, 100, 10);
        thicknessParam.setScale(100);
        addParam(thicknessParam);
        addParam(new ColorParam("Color", LocaleManager.getString2(context, 135), 0xFFFFFFFF, 3));

        paint = createPaint();
        paint.setStyle(Paint.Style.FILL);

        path = new Path();
        bounds = new RectF();
    }

    /**
     * The single inset p is used on both axes, so the ring has equal thickness horizontally and
     * vertically.
     */
    @SuppressWarnings({"SuspiciousNameCombination"})
    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
        int thicknessPer = ((IntParam) getParam(0)).getValue();
        int color = ((ColorParam) getParam(1)).getValue();

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        int dstWidth = dst.getWidth();
        int dstHeight = dst.getHeight();

        // Thickness 10 on 800x600 gives 600*10/400 = 15 px; at 100 the ring reaches a quarter of
        // the shorter side.
        float p = Math.min(srcWidth, srcHeight) * thicknessPer / 400f;

        Canvas canvas = new Canvas(dst);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        path.reset();
        bounds.set(0, 0, dstWidth, dstHeight);
        path.addOval(bounds, Path.Direction.CW);
        path.close();

        paint.setColor(color);
        canvas.drawPath(path, paint);

        path.reset();
        bounds.set(p, p, dstWidth - p, dstHeight - p);
        path.addOval(bounds, Path.Direction.CW);
        path.close();

        // The shader samples source pixels at the same canvas coordinates, with no scaling to dst
        // size.
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Opaque white so the paint's alpha, left from the ring color, doesn't fade the photo.
        paint.setColor(0xFFFFFFFF);

        canvas.drawPath(path, paint);
        paint.setShader(null);

        BitmapUtils.releaseCanvas(canvas);

        return null;
    }

    @Override
    public int getFlags() {
        return 2049;
    }
}
