/*
 * Lets the user pick an opaque color with a hue and saturation disc and a vertical brightness
 * strip, splitting the width 9:1 between them. A touch on either child fires its listener, and the
 * panel then reads hue, saturation and position back from both children, builds the color, and
 * passes it to notifyChanged. setColor goes the other way: it splits the stored color into HSV
 * through refresh and pushes the parts into the children without calling their listeners. The hsv
 * array is scratch space shared by both directions.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import app.res.LocaleManager;

import com.guru.rummy.R;

class ColorPicker extends PickerBase {
    private int color;
    private HueWheel hueWheel;
    private float[] hsv = new float[3];
    private BrightnessSlider brightnessSlider;

    public ColorPicker(Context context) {
        super(context);
        // Width 0 with weights 9 and 1 gives the wheel nine tenths of the remaining width and the
        // slider one tenth.
        setOrientation(HORIZONTAL);
        // create hue wheel
        hueWheel = new HueWheel(context);
        brightnessSlider = new BrightnessSlider(context);

        // add view to layout
        int wheelLayoutWeight = 9;
        LinearLayout.LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, wheelLayoutWeight);
        layoutParams.setMarginEnd(LocaleManager.dpToPx(context, 8));
        addView(hueWheel, layoutParams);
        addView(brightnessSlider, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        // update preview
        hueWheel.setListener(new HueWheel.OnHueChangeListener() {
            // The passed hue and saturation are ignored; updateColor reads the current state of
            // both children instead.
            @Override
            public void onHueSaturationChanged(float hue, float saturation) {
                updateColor();
            }
        });

        // set brightness listener
        brightnessSlider.setListener(new BrightnessSlider.OnBrightnessChangeListener() {
            @Override
            public void onPositionChanged(float position) {
                updateColor();
            }
        });

        // The color field still holds 0 here, so the first refresh puts the marker at the wheel's
        // center and the slider at the bottom.
        refresh();
    }

    // update color from hue and brightness
    private void updateColor(){
        hsv[0] = hueWheel.getHue();
        hsv[1] = hueWheel.getSaturation();
        hsv[2] = brightnessSlider.getPosition();
        color = Color.HSVToColor(hsv);
        // Forces alpha to 255, so every color reported to notifyChanged is fully opaque.
        color = color | 0xff000000;
        notifyChanged(color);
    }

    @Override
    public void setColor(int color) {
        // force alpha
        this.color = color | 0xff000000;
        refresh();
    }

    @Override
    public void refresh() {
        // Does not call notifyChanged, and the children's setters skip their listeners, so a
        // programmatic setColor is not echoed back as a change.
        Color.colorToHSV(color, hsv);
        hueWheel.setHueSaturation(hsv[0], hsv[1]);
        brightnessSlider.setPosition(hsv[2]);
    }

    @Override
    public Drawable getIcon() {
        return LocaleManager.loadDrawable(getContext(), R.drawable.ic_color_picker_wheel);
    }

    @Override
    public String getTitle() {
        return "Wheel";
    }

    @Override
    public String getName() {
        // Returns null rather than a name.
        return null;
    }

    // ----------------------------------------- hue wheel ----------------------------------------------

    private static class HueWheel extends View{
        /**
         * Hue and saturation disc. A sweep gradient gives the hue around the edge, and a white
         * radial fade over it lowers the saturation toward the center.
         */
        private Paint strokePaint, fillPaint;
        private SweepGradient hueGradient;
        private RadialGradient satGradient;
        /**
         * Half the shorter side of the view, cached so that updateShaders can tell when the size
         * has changed.
         */
        private int radius;
        private final int padding;
        private OnHueChangeListener listener;
        /**
         * Hue is in degrees, from 0 up to but not including 360. Saturation runs from 0 to 1 as a
         * fraction of radius minus padding.
         */
        private float hue = 0, saturation = 1; // hue in degrees

        public HueWheel(Context context) {
            super(context);
            padding = LocaleManager.dpToPx(context, 10);
            // init paint
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setDither(false);
            fillPaint.setColor(Color.WHITE);
            fillPaint.setStyle(Paint.Style.FILL);

            // init the stroke paint
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setDither(false);
            strokePaint.setColor(0x80000000);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(LocaleManager.dpToPx(context, 2));
        }

        // update color wheel
        private void updateShaders(){
            // color wheel radius
            int radius = Math.min(getWidth(), getHeight()) / 2;
            // check if color wheel size is changed
            if(radius != this.radius){
                // A new size makes both cached shaders stale, because their centers and radii are
                // in pixels.
                this.radius = radius;
                hueGradient = null;
                satGradient = null;
            }

            if(hueGradient == null){
                // calculate poly color for sweep gradient
                int start = 13, step = 30;
                // Thirteen stops are twelve 30-degree steps plus a closing stop, and null
                // positions spread them evenly.
                int[] colors = new int[start];
                float[] hsvColor = new float[3]; // hue value
                hsvColor[1] = hsvColor[2] = 1.0f;
                for(int i = 0; i < colors.length; ++i){
                    // Hues run backwards, from 0 through 330 and 300 down to 0 again at i=12. The
                    // on-screen sweep therefore matches the angle convention of 360 minus atan2
                    // used in touch and draw.
                    hsvColor[0] = (360 - i * step) % 360;
                    colors[i] = Color.HSVToColor(hsvColor);
                }
                // The last stop repeats the first, so the colors meet at the 0-degree seam.
                colors[colors.length - 1] = colors[0];
                // Centered at (radius, radius) because onDraw translates the canvas so that the
                // wheel's square starts at the origin.
                hueGradient = new SweepGradient(radius, radius, colors, null);
            }

            // The fade runs from opaque white at the center to clear at radius minus padding, and
            // clamping keeps the outer band at full hue. The max with 1 keeps the radius positive,
            // which RadialGradient requires.
            if (satGradient == null)
                satGradient = new RadialGradient(radius, radius, Math.max(radius - padding, 1), 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
        }

        public void setListener(OnHueChangeListener listener) {
            this.listener = listener;
        }

        public float getSaturation() {
            return saturation;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // calculate center
            float centerX = getWidth() / 2F;
            float centerY = getHeight() / 2F;
            // update color wheel shaders
            updateShaders();

            // draw hue wheel
            canvas.save();
            // Moves the origin to the top-left of the centered wheel square, to match the shader
            // coordinates.
            canvas.translate(centerX - radius, centerY - radius);
            fillPaint.setShader(hueGradient);
            canvas.drawCircle(radius, radius, radius, fillPaint);
            fillPaint.setShader(satGradient);
            canvas.drawCircle(radius, radius, radius, fillPaint);
            fillPaint.setShader(null);
            canvas.restore();

            // draw indicator
            double ph = (360d - hue) * Math.PI / 180d;
            // Saturation 1 puts the marker on the inner edge of the fade, not on the outer rim.
            double r = (radius - padding) * saturation;
            float x = centerX + (float)(Math.cos(ph) * r), y = centerY + (float)(Math.sin(ph) * r);

            // Shrinks the marker by half the stroke width plus half a pixel, so that the stroke
            // stays inside a circle of radius padding.
            float inset = (strokePaint.getStrokeWidth() / 2F) + 0.5F;
            canvas.drawCircle(x, y, padding - inset, strokePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            final int action = event.getActionMasked();
            // Only down, move and up events are handled. Others, such as cancel, are left
            // unconsumed.
            if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
                return false;
            }

            // update hue and sat value
            float x = event.getX(), y = event.getY();
            float centerX = getWidth() / 2F;
            float centerY = getHeight() / 2F;
            float dx = x - centerX, dy = y - centerY;
            float r = (float)Math.sqrt(dx * dx + dy * dy);
            // Touches outside the disc are clamped to its rim, so the hue still follows the angle.
            r = Math.min(r, radius);
            // atan2 gives -180 to 180 degrees, so 360 minus it spans 180 to 540, and the modulo
            // folds this to 0 up to 360.
            hue = (float)(360d - Math.toDegrees(Math.atan2(dy, dx))) % 360f;
            // For example, with radius 100 and padding 30, a touch 35 px out gives 35/70 = 0.5.
            // Anything past 70 px gives 1.
            saturation = Math.max(0, Math.min(1, r / Math.max(radius - padding, 1)));
            if(listener != null) {
                // An exception thrown by the listener is printed and swallowed, so the wheel still
                // redraws and consumes the event.
                try {
                    listener.onHueSaturationChanged(hue, saturation);
                }catch (Exception e) { e.printStackTrace(); }
            }
            postInvalidate();
            return true;
        }

        public float getHue() {
            return hue;
        }

        /**
         * Does not call the listener, which keeps refresh from starting updateColor.
         */
        public void setHueSaturation(float hue, float saturation) {
            this.hue = hue;
            this.saturation = saturation;
            postInvalidate();
        }

        public interface OnHueChangeListener{
            void onHueSaturationChanged(float hue, float saturation);
        }
    }

    // -------------------------------------- brightness slider -------------------------------------------

    private static class BrightnessSlider extends View{
        /**
         * Vertical brightness strip that runs from white at the top to black at the bottom, with
         * position 1 at the top.
         */
        private Paint strokePaint, fillPaint;
        private LinearGradient gradient;
        private float position;
        /**
         * Height used for the cached gradient, so a resize rebuilds it.
         */
        private int lastHeight;
        private final int padding;
        private OnBrightnessChangeListener listener;

        public BrightnessSlider(Context context) {
            super(context);
            padding = LocaleManager.dpToPx(context, 10);
            // init paint
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setDither(false);
            fillPaint.setColor(Color.WHITE);
            fillPaint.setStyle(Paint.Style.FILL);

            // init the stroke paint
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setDither(false);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(LocaleManager.dpToPx(context, 2));
        }

        public void setListener(OnBrightnessChangeListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // draw the slider
            int width = getWidth();
            int height = getHeight();

            if(gradient == null || lastHeight != height){
                lastHeight = height;
                // White at y=padding and black at height minus padding. CLAMP extends the end
                // colors across both padding bands.
                gradient = new LinearGradient(0, padding, 0, lastHeight - padding, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
            }

            // draw background
            fillPaint.setShader(gradient);
            // drawPaint fills the whole view with the gradient.
            canvas.drawPaint(fillPaint);
            fillPaint.setShader(null);

            // draw track indicator
            float path = (height - padding * 2) * (1.0f - position) + padding;
            float inset = (strokePaint.getStrokeWidth() / 2F) + 0.5F;
            // Below 0.5 the strip behind the marker is darker, so the outline switches to white
            // for contrast.
            strokePaint.setColor(position < 0.5F ? Color.WHITE : Color.BLACK);
            // The marker is 2*padding tall and centered on that y. It is inset so that the stroke
            // stays inside the view.
            canvas.drawRect(inset, path - padding + inset, width - inset, path + padding - inset, strokePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            final int action = event.getActionMasked();
            if (action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
                return false;
            }

            // update position
            float y = event.getY() - padding;
            float bound = getHeight() - padding * 2;
            y = Math.min(Math.max(y, 0), bound);
            // For example, with height 200 and padding 10, a touch at y=55 becomes 45, bound is
            // 180, and position is (180-45)/180 = 0.75.
            position = (bound - y) / bound;
            if(listener != null) {
                try {
                    listener.onPositionChanged(position);
                }catch (Exception e) { e.printStackTrace(); }
            }
            postInvalidate();
            return true;
        }

        public float getPosition() {
            return position;
        }

        /**
         * Stores the position and redraws without notifying the listener.
         */
        public void setPosition(float position) {
            this.position = position;
            postInvalidate();
        }

        public interface OnBrightnessChangeListener {
            void onPositionChanged(float position);
        }
    }
}
