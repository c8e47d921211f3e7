/*
 * Shows a horizontal gradient strip inside a bordered row. The outer LinearLayout supplies an
 * inset background and a minimum button height, and hosts one GradientView that fills it.
 * setColorStops only passes the stops to that child. The child copies the stops and builds a
 * left-to-right LinearGradient lazily in onDraw, rebuilding it only when the stops change or the
 * width differs from the one it was built for.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.widget.LinearLayout;

import app.res.LocaleManager;

public class ColorCodeView extends LinearLayout {

    private GradientView colorView;

    public ColorCodeView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context){
        setOrientation(LinearLayout.HORIZONTAL);
        setMinimumHeight(ViewUtils.getMinimumButtonHeight(context));
        int dp = LocaleManager.dpToPx(context,  2);
        // InsetDrawable shrinks the drawn background by 2 dp on every side.
        setBackground(new InsetDrawable(LocaleManager.createStringDrawable(context, "colorcodeview"), dp, dp, dp, dp));
        colorView = new GradientView(context);
        // -1 is MATCH_PARENT on both axes, so the strip takes the whole row.
        addView(colorView, new LinearLayout.LayoutParams(-1, -1));
    }

    public void setColorStops(int[] colors, float[] positions){
        colorView.setColorStops(colors, positions);
    }

    private static class GradientView extends View{
        private int[] colors;
        private float[] positions;
        private final Paint paint= new Paint();
        private LinearGradient gradient;
        /**
         * Width the cached gradient was built for; the gradient's end x is the view width, so a
         * different width forces a rebuild.
         */
        private int cachedWidth;

        public GradientView(Context context){
            super(context);
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            paint.setStrokeWidth(LocaleManager.toPixels(context, 1.0F));
            setMinimumWidth(LocaleManager.dpToPx(context, 48));
        }

        /**
         * Clearing the gradient makes the next draw rebuild it. Stops are accepted only when both
         * arrays exist, have equal length and hold at least two entries; otherwise the stored
         * stops are kept and redrawn, or nothing is filled if none were ever stored. The view's
         * own arrays are reallocated only when the count changes, so later edits to the caller's
         * arrays do not reach the strip.
         */
        public void setColorStops(int[] colors, float[] positions){
            this.gradient = null;
            if(colors != null && positions != null && colors.length == positions.length && colors.length >= 2){
                if(this.colors == null || this.colors.length != colors.length){
                    this.colors = new int[colors.length];
                    this.positions = new float[positions.length];
                }
                System.arraycopy(colors, 0, this.colors, 0, colors.length);
                System.arraycopy(positions, 0, this.positions, 0, positions.length);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            if(isEnabled()){
                if(this.colors!= null) {
                    if (this.gradient == null || cachedWidth != width) {
                        this.gradient = new LinearGradient(0, 0, width, 0, this.colors, this.positions, Shader.TileMode.CLAMP);
                        cachedWidth = width;
                    }
                    paint.setShader(this.gradient);
                    // An opaque paint color keeps the shader at full alpha; the border pass below
                    // leaves a half-alpha gray in the paint.
                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(0, 0,  width, height, paint);
                    // Dropping the shader lets the border use the plain color.
                    paint.setShader(null);
                }
            }
            else{
                canvas.drawRect(0, 0,  width, height, paint);
            }
            paint.setColor(0x80808080);
            paint.setStyle(Paint.Style.STROKE);
            // Insetting by half the stroke width keeps the whole outline inside the view; e.g. a 3
            // px stroke is centred 1.5 px in from each edge.
            float shadowOffset = paint.getStrokeWidth()/2f;
            canvas.drawRect(shadowOffset, shadowOffset, width-shadowOffset, height-shadowOffset, paint);
        }


        @Override
        protected void onMeasure(int suggestedWidth, int suggestedHeight) {
            // must set this to reflect actual view size
            this.setMeasuredDimension(ViewUtils.resolveMeasuredSize(getSuggestedMinimumWidth(), suggestedWidth), ViewUtils.resolveMeasuredSize(getSuggestedMinimumHeight(), suggestedHeight));
        }

    }
}
