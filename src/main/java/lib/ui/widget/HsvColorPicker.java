/*
 * Offers an HSV picker made of a saturation/value panel and a vertical hue bar, side by side in a
 * 9 to 1 width ratio. Incoming colors pass through setColor and refresh, which convert them to HSV
 * and push the hue to the bar and the full triple to the panel without notifying anyone. Touching
 * the bar hands the hue to the panel, whose setHue rebuilds its gradient and reports the combined
 * color. Touching the panel reports directly. Each reported color is made opaque and passed to
 * notifyChanged.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.guru.rummy.R;

import app.res.LocaleManager;

class HsvColorPicker extends PickerBase {

    private HueBar hueBar;
    private SaturationPanel svPanel;
    private float[] hsv = new float[3];
    /**
     * Set with alpha forced to 0xFF; it starts at 0, so refresh in the constructor places both
     * controls at hue 0, saturation 0, value 0.
     */
    private int color;

    public HsvColorPicker(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        hueBar = new HueBar(context);
        svPanel = new SaturationPanel(context);
        LinearLayout.LayoutParams svlp = new LinearLayout.LayoutParams(0, -1, 9f);
        svlp.setMarginEnd(LocaleManager.dpToPx(context, 8));
        addView(svPanel, svlp);
        addView(hueBar, new LinearLayout.LayoutParams(0, -1, 1f));
        {
            hueBar.setListener(new HueBar.OnHueChangedListener() {
                @Override
                public void onHueChanged(int hueAngle) {
                    // The panel, not the bar, notifies the picker, because the panel's setHue
                    // reports the resulting color.
                    svPanel.setHue(hueAngle);
                }
            });
        }
        {
            svPanel.setListener(new SaturationPanel.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int selectedColor) {
                    HsvColorPicker.this.color = selectedColor | 0xFF000000;
                    notifyChanged(HsvColorPicker.this.color);
                }
            });

        }
        refresh();
    }

    @Override
    public Drawable getIcon() {
        return LocaleManager.loadDrawable(getContext(), R.drawable.ic_color_picker_basic);
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void refresh() {
        Color.colorToHSV(color, hsv);
        // The hue is truncated to a whole degree; e.g. 210.7 becomes 210.
        hueBar.setHue((int) hsv[0]);
        svPanel.setHsv(hsv);
    }

    @Override
    public void setColor(int color){
        // The value is treated as an RGB value, with alpha forced to 0xFF.
        this.color = color | 0xFF000000;
        refresh();
    }

    /**
     * Vertical hue strip running from 359 at the top to 0 at the bottom, inset by padding at both
     * ends, with a rectangle marking the current hue.
     */
    private static class HueBar extends View {
        private Paint fillPaint, strokePaint;
        private OnHueChangedListener listener;
        private int[] hueColors = new int[360];
        private LinearGradient hueGradient;
        private final int padding;
        /**
         * cachedHeight is the height hueGradient was built for; the gradient spans that height, so
         * a new height forces a rebuild.
         */
        private int hue, cachedHeight;

        public HueBar(Context context) {
            super(context);
            this.padding = LocaleManager.dpToPx(context,10);
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setDither(false);
            fillPaint.setColor(Color.WHITE);
            fillPaint.setStyle(Paint.Style.FILL);
            // stroke paint
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setDither(false);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(LocaleManager.dpToPx(context, 2));
            // hue colors from 359 at the top down to 0 at the bottom
            for (int i = hueColors.length - 1, j = 0; i >= 0; i--, j++)
                hueColors[j] = Color.HSVToColor(new float[]{i, 1f, 1f});
        }

        public interface OnHueChangedListener {
            public void onHueChanged(int hueAngle);
        }

        public void setListener(OnHueChangedListener l) {
            listener = l;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            final int w = getWidth();
            final int h = getHeight();
            if (hueGradient == null || cachedHeight != h) {
                cachedHeight =h;
                // Null positions spread the 360 colors evenly; CLAMP repeats the end colors across
                // the padding zones.
                hueGradient = new LinearGradient(0, padding, 0, cachedHeight - padding, hueColors, null, Shader.TileMode.CLAMP);
            }
            fillPaint.setShader(hueGradient);
            canvas.drawPaint(fillPaint);
            fillPaint.setShader(null);
            float halfStroke = (strokePaint.getStrokeWidth() / 2);
            halfStroke += .5f;
            // Inverse of the touch mapping: hue 359 lands at y = padding and hue 0 at h - padding.
            // The marker is 2 × padding tall, centred on y and shrunk by the half stroke so its
            // outline stays inside.
            float y = (359 - this.hue)*(h - 2f*padding)/359 + padding;
            canvas.drawRect(halfStroke, y - padding + halfStroke, w - halfStroke, y + padding - halfStroke, strokePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float y = 0;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    // The position is taken relative to the top padding and then clamped to the
                    // usable track.
                    y = event.getY() - padding;
                    break;
                default:
                    return false;
            }
            float h = getHeight() - 2f*padding;
            y = Math.max(y, 0);
            y = Math.min(y, h);
            // The top of the track gives 359 and the bottom gives 0; e.g. on a 359 px track, a
            // touch 100 px down gives 359 - 100 = 259.
            int hue = (int) (359 - y * 359 / h);
            hue = Math.min(Math.max(hue, 0), 359);
            this.hue = hue;
            if (listener != null) {
                try {
                    // Listener exceptions are logged so the marker still redraws and the touch is
                    // still consumed.
                    listener.onHueChanged(hue);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            postInvalidate();
            return true;
        }

        /**
         * Programmatic updates clamp to 0..359 and do not notify the listener.
         */
        public void setHue(int hue) {
            hue = Math.min(Math.max(hue, 0), 359);
            this.hue = hue;
            postInvalidate();
        }
    }

    /**
     * Square showing saturation from left to right and value from top to bottom for the current
     * hue, with a circle of radius about padding marking the selection.
     */
    private static class SaturationPanel extends View {
        private Paint fillPaint, strokePaint;
        private OnColorSelectedListener listener;
        /**
         * hsv is the current selection; hueHsv is scratch space for the fully saturated,
         * full-value color of the current hue.
         */
        private float[] hsv = new float[3], hueHsv = new float[3];
        private final int padding;
        private int hueColor;
        private LinearGradient satGradient, valGradient;
        private int cachedHeight, cachedWidth;

        public SaturationPanel(Context context) {
            super(context);
            hsv[0] = 0;
            hsv[1] = 1.0f;
            hsv[2] = 1.0f;
            this.padding = LocaleManager.dpToPx(context,10);
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setDither(false);
            fillPaint.setColor(Color.WHITE);
            fillPaint.setStyle(Paint.Style.FILL);
            // stroke paint
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setDither(false);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(LocaleManager.dpToPx(context, 2));
        }

        /**
         * Each gradient is rebuilt only when it is missing or the dimension it spans has changed;
         * refreshColor clears satGradient because that gradient embeds hueColor.
         */
        private void updateGradients() {
            final int w = getWidth();
            final int h = getHeight();
            if (satGradient == null || cachedWidth != w) {
                cachedWidth = w;
                satGradient = new LinearGradient(padding, 0, cachedWidth - padding, 0, Color.WHITE, this.hueColor, Shader.TileMode.CLAMP);
            }
            if (valGradient == null || cachedHeight != h) {
                cachedHeight = h;
                // Color 0 is fully transparent, so the overlay runs from no darkening at the top
                // to opaque black at the bottom.
                valGradient = new LinearGradient(0, padding, 0, cachedHeight - padding, 0, 0xFF000000, Shader.TileMode.CLAMP);
            }
        }

        public interface OnColorSelectedListener {
            public void onColorSelected(int color);
        }

        public void setListener(OnColorSelectedListener l) {
            listener = l;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // draw saturation/value gradients
            final int w = getWidth();
            final int h = getHeight();
            updateGradients();
            canvas.save();
            fillPaint.setShader(satGradient);
            // The value layer is drawn over the saturation layer; together they show every
            // saturation/value pair for the hue.
            canvas.drawPaint(fillPaint);
            fillPaint.setShader(valGradient);
            canvas.drawPaint(fillPaint);
            fillPaint.setShader(null);
            canvas.restore();
            float x = hsv[1] * (w - 2*padding) + padding;
            float y = (1 - hsv[2]) * (h - 2*padding) + padding;
            float halfStroke = strokePaint.getStrokeWidth() / 2;
            halfStroke += .5f;
            // The marker is black over the light upper-left area and white elsewhere, so it stays
            // visible.
            strokePaint.setColor((hsv[1] < .5f && hsv[2] > .5f) ? Color.BLACK : Color.WHITE);
            canvas.drawCircle(x, y, padding-halfStroke, strokePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = 0;
            float y = 0;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    x = event.getX() - padding;
                    y = event.getY() - padding;
                    break;
                default:
                    return false;
            }
            float w = getWidth() - 2f*padding;
            float h = getHeight()- 2f*padding;
            x = Math.max(x, 0);
            x = Math.min(x, w);
            y = Math.max(y, 0);
            y = Math.min(y, h);
            // Saturation grows left to right and value falls top to bottom; e.g. on a 200 px
            // square, x 50 and y 150 give saturation 0.25 and value 0.25.
            hsv[1] = x / w; // Saturation
            hsv[2] = 1 - (y / h); // Value
            if (listener != null) {
                try {
                    listener.onColorSelected(Color.HSVToColor(hsv));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            postInvalidate();
            return true;
        }

        private void refreshColor(){
            hueHsv[0] = hsv[0]; //hue
            hueHsv[1] = 1.0f; //sat
            hueHsv[2] = 1.0f; //val
            this.hueColor = Color.HSVToColor(hueHsv);
            satGradient = null;
            this.postInvalidate();
        }

        /**
         * Keeps saturation and value, swaps the hue, and reports the new color even though the
         * panel itself was not touched.
         */
        public void setHue(int hue) {
            hsv[0] = hue;
            refreshColor();
            if (listener != null) {
                try {
                    listener.onColorSelected(Color.HSVToColor(hsv));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Copies the three values instead of keeping the caller's array, and does not notify the
         * listener.
         */
        public void setHsv(float[] hsv) {
            this.hsv[0] = hsv[0];
            this.hsv[1] = hsv[1];
            this.hsv[2] = hsv[2];
            refreshColor();
        }
    }
}
