/*
 * Applies a zoom blur around a center point the user can move. The center and radius are stored as
 * fractions of the image and mirrored in a RadialItem overlay on screen. createOverlay sets up the
 * overlay from the parameters, syncValues copies the user's overlay edits back into the
 * parameters, and applyFilter pushes the parameters to the overlay. applyFilter then converts the
 * fractions to pixels, draws a radial mask into dst and calls the native zoom blur on src and dst.
 * onSizeChanged gives each parameter the pixel size its fraction is measured against.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;

import app.drawing.PhotoItem;
import app.drawing.RadialItem;
import app.filter.FloatOption;
import app.filter.ImageFilter;
import app.filter.IntParam;
import app.res.LocaleManager;
import lib.image.bitmap.BitmapUtils;
import lib.image.filter.jni.LNativeFilter;

class ZoomBlurFilter extends ImageFilter {

    private final Paint paint;
    /**
     * Together with the colors below, these stops keep the mask transparent out to half the radius
     * and ramp it to opaque white at the radius; CLAMP keeps everything outside the radius white.
     */
    private final float[] gradientStops = new float[]{0, 0.5f, 1};
    private final int[] gradientColors = new int[]{0, 0, 0xffffffff};
    /**
     * This stays null until createOverlay runs, and syncValues uses it without a null check, so
     * syncValues needs createOverlay to have run first.
     */
    private RadialItem centerGradient;

    public ZoomBlurFilter(Context context, String key, String title) {
        super(context, key, title);

        IntParam iParam = new IntParam("Amount", LocaleManager.getString2(context, 152), 1, 100, 50);
        iParam.setScale(100);
        addParam(iParam);

        FloatOption.ValueFormatter vf = new FloatOption.ValueFormatter() {
            @Override
            public String format(float v, int scale) {
                // The label is the fraction times the given scale, rounded: 0.5 with a scale of
                // 800 shows "400px".
                return Math.round(v * scale) + "px";
            }
        };

        FloatOption centerXParam = new FloatOption("CenterX", LocaleManager.getString2(context, 104) + "(X)", 0, 1f, 0.5f);
        centerXParam.setFormatter(vf);
        addParam(centerXParam);

        FloatOption centerYParam = new FloatOption("CenterY", LocaleManager.getString2(context, 104) + "(Y)", 0, 1f, 0.5f);
        centerYParam.setFormatter(vf);
        addParam(centerYParam);

        // The radius is a fraction of the shorter image side, from 0 to 0.5.
        FloatOption radiusParam = new FloatOption("Radius", LocaleManager.getString2(context, 155), 0, 0.5f, 0.1f);
        radiusParam.setFormatter(vf);
        addParam(radiusParam);

        Paint paint = createPaint();
        this.paint = paint;
    }

    @Override
    public int syncValues(int w, int h) {
        FloatOption centerX = (FloatOption) getParam(1);
        FloatOption centerY = (FloatOption) getParam(2);
        FloatOption radius = (FloatOption) getParam(3);

        float cx = centerGradient.getCenterX();
        float cy = centerGradient.getCenterY();
        float cr = centerGradient.getRadius();
        // The comparison uses exact float equality. The method returns 0 when nothing changed and
        // 2 after copying the overlay's values into the parameters.
        if (cx == centerX.getValue() && cy == centerY.getValue() && cr == radius.getValue())
            return 0;
        centerX.setValue(cx);
        centerY.setValue(cy);
        radius.setValue(cr);
        return 2;
    }
    @Override
    public PhotoItem createOverlay(Context context) {
        RadialItem item = new RadialItem(context);
        // The filter keeps this reference so that later syncValues and applyFilter calls can read
        // and move the same overlay.
        centerGradient = item;

        float x = ((FloatOption) getParam(1)).getValue();
        float y = ((FloatOption) getParam(2)).getValue();

        FloatOption radius = (FloatOption) getParam(3);
        float r = radius.getValue();

        centerGradient.setCenter(x, y);
        centerGradient.setRadius(r);
        // The overlay is limited to the same 0 to 0.5 range as the radius slider.
        centerGradient.setLimits(radius.getMin(), radius.getMax());
        return item;
    }

    @Override
    protected void onSizeChanged(int w, int h) {
        FloatOption fp;
        fp = (FloatOption) getParam(1);
        // X is measured against the width, Y against the height and the radius against the shorter
        // side, matching the pixel conversion in applyFilter.
        fp.setPixelSize(w);
        fp = (FloatOption) getParam(2);
        fp.setPixelSize(h);
        fp = (FloatOption) getParam(3);
        fp.setPixelSize(Math.min(w, h));
    }

    @Override
    public int getFlags() {
        return 2049;
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
        int strength = ((IntParam) getParam(0)).getValue();
        float cx = ((FloatOption) getParam(1)).getValue();
        float cy = ((FloatOption) getParam(2)).getValue();
        float cr = ((FloatOption) getParam(3)).getValue();

        // The null check lets applyFilter run before an overlay exists.
        if (centerGradient != null) {
            centerGradient.setCenter(cx, cy);
            centerGradient.setRadius(cr);
        }

        // For example, a 1000x600 source with cx 0.5, cy 0.5 and cr 0.1 gives a center of (500,
        // 300) and a radius of 60.
        cx *= src.getWidth();
        cy *= src.getHeight();
        cr *= Math.min(src.getWidth(), src.getHeight());
        // The radius is truncated to a whole pixel and kept at 1 or more, because RadialGradient
        // rejects a radius that is not positive.
        cr = Math.max((int)cr, 1);

        // radial mask: transparent around the center, opaque towards the edge
        Canvas canvas = new Canvas(dst);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        paint.setShader(new RadialGradient((int)cx, (int)cy, (int)cr, gradientColors, gradientStops, Shader.TileMode.CLAMP));
        canvas.drawPaint(paint);
        // The shader is removed so the reused paint does not keep this gradient.
        paint.setShader(null);
        BitmapUtils.releaseCanvas(canvas);

        // When this call runs, dst holds the radial mask drawn just above.
        LNativeFilter.applyZoomBlur(src, dst, (int)cx, (int)cy, strength, true);
        return null;
    }

}
