/*
 * Previews a mask shape by first filling and stroking its path in white. It then paints a gradient
 * across the whole clip with SRC_IN or SRC_OUT, so the colour shows only inside or only outside
 * those white pixels. Last, it draws a background drawable. Each setter stores its value and calls
 * postInvalidate, so the next onDraw uses it.
 */
package app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.drawing.ColorValue;
import app.drawing.MaskSource;
import app.res.LocaleManager;
import lib.ui.widget.ViewUtils;

class ShapePreviewView extends View {
    private final Paint paint;
    private MaskSource shape;
    private Drawable backgroundDrawable;
    /**
     * Percent of the shape's own strokeSize; 0 draws no outline width.
     */
    private int strokePercent = 0;
    private int paintAlpha = 255;
    private ColorValue gradient = new ColorValue(-1, -1);
    private boolean fillMode = false;
    private boolean inverted = false;
    private PorterDuffXfermode srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    private PorterDuffXfermode srcOutMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);

    public ShapePreviewView(Context context) {
        super(context);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(0);

        // Drawn last in onDraw with DST_OVER, so it fills only pixels the shape pass left empty.
        backgroundDrawable = LocaleManager.createStringDrawable(context, "dialog", new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        setBackgroundColor(Color.BLACK);
    }

    public void setShape(MaskSource maskSource) {
        this.shape = maskSource;
        postInvalidate();
    }

    public void setStrokePercent(int value) {
        strokePercent = value;
        postInvalidate();
    }

    public boolean isFillMode() {
        return fillMode;
    }

    public int getPaintAlpha() {
        return paintAlpha;
    }

    public int getStrokePercent() {
        return strokePercent;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewUtils.forceSoftwareLayerIfAccelerated(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Clear canvas
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);


        // Without a shape only the background is drawn.
        if (shape == null) {
            backgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
            backgroundDrawable.draw(canvas);
            return;
        }
        // Compute preview pattern size
        float vw = getWidth();
        float vh = getHeight();
        float pw = shape.bounds.width();
        float ph = shape.bounds.height();
        // Example: strokeSize 10 at 50 percent gives sf 5; half of the stroke falls outside the
        // path, so the box grows by sf in each direction.
        float sf = shape.strokeSize * strokePercent / 100f;
        float w = pw + sf;
        float h = ph + sf;
        float sf2 = sf / 2;
        float xscale, yscale;
        // Example: a 100x50 shape, sf 10, in a 200x100 view. Fill mode uses one scale,
        // min(200/110, 100/60) = 1.667, giving a 183x100 box centred with dx about 8. Otherwise
        // zoom is min(2, 2) = 2, with xscale 2*100/110 and yscale 2*50/60, which stretches the
        // stroked box to exactly 200x100.
        if (fillMode) {
            xscale = Math.min(vw / w, vh / h);
            yscale = xscale;
        } else {
            float zoom = Math.min(vw / pw, vh / ph);
            xscale = zoom * pw / w;
            yscale = zoom * ph / h;
        }
        pw = w * xscale;
        ph = h * yscale;
        float dx = (vw - pw) / 2;
        float dy = (vh - ph) / 2;

        // Set scaling matrix
        canvas.save();
        canvas.translate(dx, dy);
        canvas.scale(xscale, yscale);
        canvas.clipRect(0, 0, w, h);
        // Shifts by half the stroke so the outline's outer edge lands on the clip origin.
        canvas.translate(sf2 - shape.bounds.left, sf2 - shape.bounds.top);
        // Fill the shape
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(shape.path, paint);
        // Stroke the shape outline
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sf);
        canvas.drawPath(shape.path, paint);
        // Draw the color field inside or outside the shape
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(paintAlpha);
        paint.setShader(gradient.createShader(shape.bounds.left, shape.bounds.top, shape.bounds.width(), shape.bounds.height(),
                gradient.getAngle()));
        // SRC_IN keeps colour where the white shape was drawn; SRC_OUT keeps it only where nothing
        // was.
        paint.setXfermode(inverted ? srcOutMode : srcInMode);
        canvas.drawPaint(paint);
        // Shader, mode and alpha are reset, so the next frame's white fill and stroke draw
        // normally.
        paint.setXfermode(null);
        paint.setShader(null);
        paint.setAlpha(255);

        canvas.restore();


        // Draw area background
        backgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
        backgroundDrawable.draw(canvas);
    }

    public void setPaintAlpha(int value) {
        paintAlpha = value;
        postInvalidate();
    }

    public void setFillMode(boolean fillMode) {
        this.fillMode = fillMode;
        postInvalidate();
    }

    public void setGradient(ColorValue gradient) {
        this.gradient.copyFrom(gradient);
        postInvalidate();
    }

    public boolean isInverted() {
        return inverted;
    }

    public ColorValue getGradient() {
        return gradient;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
        postInvalidate();
    }
}
