/*
 * Draws a horizontal hue bar, with a marker at the selected hue, and maps touches along the bar to
 * a hue from 0 to 359. A 360-entry colour table feeds a gradient that is rebuilt when the width
 * changes. onDraw and onTouchEvent share one mapping between x position and hue, inset by
 * edgePadding at each end. Every change, from touch or setHue, goes through updateHue, which
 * clamps the value, schedules a redraw and notifies the listener.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import app.res.LocaleManager;

public class HueSlider extends View {
    /**
     * Always held within 0..359 by updateHue. It starts at 180 until set.
     */
    private int hue = 180;
    /**
     * Entry i is the fully saturated, full-value colour for hue i, in gradient stop order.
     */
    private int[] hueColors = new int[360];
    private Paint fillPaint, strokePaint;
    private LinearGradient hueGradient;
    private int width, barHeight;
    /**
     * Horizontal inset where the hue scale begins and ends. It is also half the marker's width.
     */
    int edgePadding;

    /**
     * Listener notified when the hue changes
     */
    public interface OnHueChangeListener {
        void onHueChanged(HueSlider s, int h, boolean fromUser);
    }

    private OnHueChangeListener sliderChangeListener;
    /**
     * When false, touches update the hue and redraw, but the listener hears only the final
     * ACTION_UP.
     */
    private boolean tracking = true;

    public HueSlider(Context context) {
        super(context);
        initPaints(context);
    }

    private void initPaints(Context context) {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(false);
        fillPaint.setColor(0xFFFFFFFF);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(false);
        strokePaint.setColor(0xFFFFFFFF);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(LocaleManager.dpToPx(context,2));

        edgePadding = LocaleManager.dpToPx(context,10);
        barHeight = LocaleManager.dpToPx(context,40);

        for (int i = 0; i < hueColors.length; ++i)
            hueColors[i] = Color.HSVToColor(new float[]{i, 1f, 1f});
    }

    public int getHue() {
        return hue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        // The gradient depends only on width, so it is rebuilt only on the first draw or after a
        // resize. CLAMP paints the end colours across the padded margins.
        if (hueGradient == null || width != w) {
            width = w;
            hueGradient = new LinearGradient(edgePadding, 0, width - edgePadding, 0,
                    hueColors, null, Shader.TileMode.CLAMP);
        }
        fillPaint.setShader(hueGradient);
        canvas.drawPaint(fillPaint);
        fillPaint.setShader(null);
        // Example: width 220, padding 10, hue 180 gives a track of 200 and a marker centre at 10 +
        // 180*200/359 ≈ 110.3. The stroke inset is half the stroke width plus 0.5.
        float cur = edgePadding + (float) hue * (w - edgePadding * 2) / 359, stroke = strokePaint.getStrokeWidth() / 2 + 0.5f;
        // The rectangle is inset by the stroke inset so its outline stays inside the view and
        // fills the full height.
        canvas.drawRect(cur - edgePadding + stroke, stroke, cur + edgePadding - stroke,
                h - stroke, strokePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int w;
        if (widthMode == MeasureSpec.EXACTLY) {
            w = widthSize;
        } else {
            w = getPaddingLeft() + 64 + getPaddingRight();
            if (widthMode == MeasureSpec.AT_MOST)
                w = Math.min(w, widthSize);
        }
        // Height is always the fixed 40dp bar height. Width is the exact spec, or 64px plus
        // padding, capped under AT_MOST.
        setMeasuredDimension(w, barHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP: {
                // Example: width 220, padding 10, touch at x = 110 gives p = 100 and r = 200, so
                // hue = (int)(100*359/200) = 179. Touches outside the track clamp to 0 or 359.
                float p = event.getX() - edgePadding;
                float r = getWidth() - edgePadding * 2;
                p = Math.min(Math.max(p, 0), r);
                int hue = (int) (p * 359 / r);
                updateHue(hue, tracking || action == MotionEvent.ACTION_UP, true);
            }
            break;
        }
        // Returning true claims the whole gesture, so MOVE and UP events keep arriving after DOWN.
        return true;
    }

    public void setHue(int hue) {
        // Always notifies, but marks the change as not from the user.
        updateHue(hue, true, false);
    }

    public void setOnSliderChangeListener(OnHueChangeListener listener) {
        this.sliderChangeListener = listener;
    }

    public void setTracking(boolean enabled) {
        this.tracking = enabled;
    }

    private void updateHue(int hue, boolean changed, boolean user) {
        hue = Math.min(Math.max(hue, 0), 359);
        this.hue = hue;
        postInvalidate();
        // Exceptions thrown by the listener are printed and swallowed, so the hue and redraw stand
        // even if the callback fails.
        if (changed && sliderChangeListener != null) {
            try {
                sliderChangeListener.onHueChanged(this, hue, user);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
