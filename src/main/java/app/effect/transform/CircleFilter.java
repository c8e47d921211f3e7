/*
 * Crops an image to a centred circle on a solid background. The constructor registers a margin
 * option and a background colour option and prepares a reusable white fill paint and path.
 * applyFilter reads both options, fills the whole destination with the colour, paints the circle
 * using the source as a shader, and returns the circle's bounding box.
 */
package app.effect.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;

import app.filter.ColorParam;
import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.bitmap.BitmapUtils;
import app.res.LocaleManager;

public class CircleFilter extends ImageFilter {

    private final Paint paint;
    private final Path path;

    public CircleFilter(Context context, String id, String name) {
        super(context, id, name);
        IntParam marginParam = new IntParam("Margin", LocaleManager.getString2(context, 112), 0, 50, 0);
        marginParam.setDisplayScale(100);
        addParam(marginParam);
        addParam(new ColorParam("BackgroundColor", LocaleManager.getString2(context, 136), 0, 3));
        paint = createPaint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        path = new Path();
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean resMode) {
        int margin = ((IntParam) getParam(0)).getValue();
        int bgColor = ((ColorParam) getParam(1)).getColor();
        int sw = src.getWidth();
        int sh = src.getHeight();
        // The radius is half the shorter side, reduced by the margin percentage. A 400x300 source
        // with margin 20 gives 150 * 80 / 100 = 120.
        float radius = (Math.min(sw, sh) / 2f) * (100 - margin) / 100f;
        int cx = sw / 2;
        int cy = sh / 2;
        // Clamped to at least 1 so that a very small source still produces a non-empty circle.
        radius = Math.max(radius, 1);
        int r = (int) radius;

        Canvas canvas = new Canvas(dst);
        // SRC mode replaces every destination pixel, alpha included, so everything outside the
        // circle shows only the chosen colour.
        canvas.drawColor(bgColor, PorterDuff.Mode.SRC);
        path.reset();
        path.addCircle(cx, cy, r, Path.Direction.CW);
        path.close();
        // The clamp shader is anchored at the canvas origin, so the circle shows the source pixels
        // at their own positions.
        Shader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        canvas.drawPath(path, paint);
        // Detached so the paint, which is kept between calls, does not hold on to this source
        // bitmap.
        paint.setShader(null);
        BitmapUtils.releaseCanvas(canvas);
        // For the 400x300 example the centre is (200,150) and the radius 120, so the bounds are
        // (80,30,320,270).
        return new Rect(cx - r, cy - r, cx + r, cy + r);
    }

    @Override
    public int getFlags() {
        return 2049;
    }
}
