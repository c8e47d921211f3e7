/*
 * Horizontal bar showing one fill inside an inset background, either a solid colour or a gradient
 * described by a ColorValue. The bar owns a single ColorSwatchView that fills it.
 * setColorAndGradient on the bar forwards to that swatch, which stores the colour, copies the
 * gradient and redraws. Each draw paints the fill and then a semi-transparent grey outline over
 * it.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.widget.LinearLayout;

import app.drawing.ColorValue;
import app.res.LocaleManager;

public class ColorCodeBar extends LinearLayout
{
    private ColorSwatchView swatch;
    
    public ColorCodeBar(Context context)
    {
        super(context);
        init(context);
    }
    
    private void init(Context context)
    {
        setOrientation(HORIZONTAL);
        setMinimumHeight(ViewUtils.getMinimumButtonHeight(context));
        int margin = LocaleManager.dpToPx(context, 2);
        // The string drawable is inset by 2dp on every side.
        setBackground(new InsetDrawable(LocaleManager.createStringDrawable(context, "colorcodeview"),
            margin, margin, margin, margin));
        
        swatch = new ColorSwatchView(context);
        LayoutParams swatchLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(swatch, swatchLP);
    }
    
    private static class ColorSwatchView extends View
    {
        private final Paint paint;
        /**
         * The swatch keeps its own copy; null means the solid colour is drawn instead.
         */
        private ColorValue gradient;
        private int color;
        
        public ColorSwatchView(Context context)
        {
            super(context);
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(LocaleManager.toPixels(context, 1));
            setMinimumWidth(LocaleManager.dpToPx(context, 48));
        }
        
        public void setColorAndGradient(int color, ColorValue gradient)
        {
            this.color = color;
            if(gradient!=null)
            {
                // Copying means later edits to the caller's ColorValue do not reach the swatch
                // until this method is called again.
                this.gradient = new ColorValue();
                this.gradient.set(gradient);
            }
            else this.gradient = null;
            invalidate();
        }
        
        @Override
        protected void onMeasure(int widthSpec, int heightSpec)
        {
            // Each dimension comes from ViewUtils.resolveMeasuredSize using the suggested minimum,
            // which includes the 48dp minimum width set in the constructor, and the parent spec.
            widthSpec = ViewUtils.resolveMeasuredSize(getSuggestedMinimumWidth(), widthSpec);
            heightSpec = ViewUtils.resolveMeasuredSize(getSuggestedMinimumHeight(), heightSpec);
            setMeasuredDimension(widthSpec, heightSpec);
        }
        
        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            
            int width = getWidth();
            int height = getHeight();
            
            if(gradient!=null)
            {
                // Opaque white lets the shader's colours through unchanged, because the paint
                // alpha modulates a shader.
                paint.setColor(Color.WHITE);
                paint.setShader(gradient.createShader(0, 0, width, height, gradient.getAngle()));
            }
            else
            {
                paint.setColor(color);
            }
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, width, height, paint);
            
            // Clearing the shader gives a plain grey border, and it also keeps a stale gradient
            // from tinting the next solid fill, since the solid branch never resets the shader.
            paint.setShader(null);
            paint.setColor(0x80808080);
            paint.setStyle(Paint.Style.STROKE);
            // Insetting by half the stroke width keeps the whole outline inside the view bounds.
            float strokeOffset = paint.getStrokeWidth()/2;
            canvas.drawRect(strokeOffset, strokeOffset, width-strokeOffset, height-strokeOffset, paint);
        }
    }
    
    public void setColorAndGradient(int color, ColorValue gradient)
    {
        swatch.setColorAndGradient(color, gradient);
    }
}
