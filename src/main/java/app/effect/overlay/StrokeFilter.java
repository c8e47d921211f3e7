/*
 * Frames the source with a colored rounded-rectangle stroke. After dst is cleared, the full dst
 * rectangle is filled with the stroke color using an outer corner radius. The rectangle inset by p
 * is then filled from the source through a shader, leaving a band of color. The outer radius is
 * derived from the inner one so the band looks even around the corners; the method returns null.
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

class StrokeFilter extends ImageFilter {

    private final RectF bounds;
    private final Paint paint;
    private final Path path;

    public StrokeFilter(Context context, String id, String name) {
        super(context, id, name);

        IntParam thicknessParam = new IntParam("Thickness", LocaleManager.getString2(context, 151), 1, 100, 10);
        thicknessParam.setScale(100);
        addParam(thicknessParam);
        IntParam radiusParam = new IntParam("Radius", LocaleManager.getString2(context, 156), 0, 100, 15);
        radiusParam.setScale(100);
        addParam(radiusParam);
        addParam(new ColorParam("Color", LocaleManager.getString2(context, 135), 0xFFFFFFFF, 3));

        paint = createPaint();
        paint.setStyle(Paint.Style.FILL);

        path = new Path();
        bounds = new RectF();
    }

    @SuppressWarnings({"SuspiciousNameCombination"})
    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
        int thicknessPer = ((IntParam) getParam(0)).getValue();
        int roundPer = ((IntParam) getParam(1)).getValue();
        int color = ((ColorParam) getParam(2)).getValue();

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        int dstWidth = dst.getWidth();
        int dstHeight = dst.getHeight();

        // Thickness 10 on 800x600 gives 600*10/400 = 15 px.
        float p = Math.min(srcWidth, srcHeight) * thicknessPer / 400f;
        // The inner radius is relative to the inner shorter side: (600 - 30)*15/200 = 42.75, and
        // at 100 it is half that side, giving fully round ends.
        float round = (Math.min(srcWidth, srcHeight) - 2 * p) * roundPer / 200f;

        Canvas canvas = new Canvas(dst);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // Outer corner radius follows the inner one, shifted by the stroke thickness
        float offset = (float) (p * Math.tan((1 - roundPer / 100.0) * (Math.PI / 8)));

        // Without the zero check, roundPer 0 would still give p*(1 - tan(π/8)) ≈ 0.586p and
        // slightly rounded outer corners.
        float outerRound = (roundPer > 0) ? round + p - offset : 0;

        path.reset();
        bounds.set(0, 0, dstWidth, dstHeight);
        path.addRoundRect(bounds, outerRound, outerRound, Path.Direction.CW);
        path.close();

        paint.setColor(color);
        canvas.drawPath(path, paint);

        path.reset();
        bounds.set(p, p, dstWidth - p, dstHeight - p);
        path.addRoundRect(bounds, round, round, Path.Direction.CW);
        path.close();

        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Opaque white keeps the stroke color's alpha from fading the shader-filled photo.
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
