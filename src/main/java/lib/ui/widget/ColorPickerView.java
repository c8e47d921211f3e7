/*
 * Provides a button that previews a ColorValue and, when tapped, opens a dialog to edit it. The
 * button draws previewModel, a private ColorValue whose key is kept in step with the bound color
 * and whose colors dim while disabled. The dialog edits a ColorPreview that owns a separate
 * ColorValue: swatch taps change its key, the two icon buttons change its type and the slider
 * changes its angle. Only dialog button 0 writes the edit back into the bound ColorValue with
 * copyFrom, notifies the listener and redraws. A tap does nothing until setColor has been called.
 */
package lib.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.gridlayout.widget.GridLayout;

import java.util.ArrayList;
import java.util.Arrays;

import app.drawing.ColorValue;
import app.drawing.PathDrawable;
import app.res.LocaleManager;

public class ColorPickerView extends AppCompatImageButton implements View.OnClickListener {
    /**
     * Drawn by onDraw; only its key follows the bound color, while its type stays 0 and its colors
     * change only with the enabled state.
     */
    private ColorValue previewModel;
    /**
     * The caller's object; confirming the dialog mutates it in place, so the caller's own
     * reference sees the new values.
     */
    private ColorValue color;
    /**
     * Last enabled state seen by onDraw, so the preview colors are reset only when the state
     * changes.
     */
    private boolean wasEnabled = true;
    private Paint paint = new Paint();
    private ColorChangeListener curveListener;

    public interface ColorChangeListener {
        void onColorChanged();
    }

    public ColorPickerView(Context context) {
        super(context);
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL);
        previewModel = new ColorValue();
        previewModel.setType(0);
        previewModel.setColors(Color.WHITE, Color.BLACK);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Without a bound color there is nothing to edit.
        if(this.color == null){
            return;
        }
        Context ctx = getContext();
        final MessageDialog d = new MessageDialog(ctx);
        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        int dp2 = LocaleManager.dpToPx(ctx, 8);
        // Any type but 1 gets the short preview and the swatch grid. The choice is made once per
        // opening, so switching mode inside the dialog neither adds nor removes the grid.
        boolean isBasic = (this.color.getType() != 1);
        ColorPreview preview = new ColorPreview(ctx);
        // The preview fills its own ColorValue instance, so edits in the dialog leave this.color
        // untouched until confirmation.
        preview.setModel(this.color);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(-1, LocaleManager.dpToPx(ctx, isBasic ? 80 : 200));
        llp.bottomMargin = dp2;
        ll.addView(preview, llp);
        if(isBasic){
            ArrayList<SwatchView> swatches = new ArrayList<>();
            // Marks only the tapped swatch as selected and moves the preview to the key stored in
            // that view's String tag.
            View.OnClickListener listener = new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   Object tag = v.getTag();
                   if(tag != null && tag instanceof String){
                       String key= (String) tag;
                       int i, count = swatches.size();
                       for (i=0; i<count; i++) {
                           SwatchView  s = swatches.get(i);
                           s.setSelected(s == v);
                       }
                       preview.setSelectedKey(key);
                   }
               }
            };
            ViewGroup swatchList = new GridLayout(ctx);
            {
                // Inside this block, color names a scratch ColorValue that hides the field; it is
                // reused for every swatch's shader by changing only its key.
                ArrayList<String> keys = new ArrayList<>();
                ColorValue color = new ColorValue();
                color.setType(0);
                color.setColors(Color.WHITE, Color.BLACK);
                String fav = preview.getModel().getKey();
                int dp1 = LocaleManager.dpToPx(ctx, 2);
                boolean found = false;
                SwatchView clr = null;
                keys.addAll(Arrays.asList("A","B","C","D","E"));
                int count = keys.size(), i;
                // Builds a 5 by 5 grid: letters A to E pick the row and digits 0 to 4 the column,
                // so keys run from A0 to E4, 25 swatches in all.
                for(i=0; i<count; i++){
                    String charKey= keys.get(i);
                    for(int j=0; j<5; j++){
                        String key = charKey + j;
                        SwatchView swatch = new SwatchView(ctx);
                        color.setKey(key);
                        // Shaders are built in the fixed swatchWidth by swatchHeight space;
                        // SwatchView scales the canvas to its real size when drawing.
                        swatch.setShader(color.createShader(0, 0, SwatchView.swatchWidth, SwatchView.swatchHeight, 180));
                        swatch.setTag(key);
                        if (fav.equals(key)) {
                            swatch.setSelected(true);
                            found=true;
                        }
                        swatch.setOnClickListener(listener);
                        GridLayout.Spec rp = GridLayout.spec(i);
                        // A weighted column spec with width 0 makes the five columns share the row
                        // width equally.
                        ViewGroup.MarginLayoutParams glp = new GridLayout.LayoutParams(rp, GridLayout.spec(j, 1f));
                        glp.width = 0;
                        glp.topMargin = dp1;
                        glp.bottomMargin = dp1;
                        glp.leftMargin = dp1;
                        glp.rightMargin = dp1;
                        swatchList.addView(swatch, glp);
                        swatches.add(swatch); //keep track for unselect
                        if("A0".equals(key)){
                            clr=swatch;
                        }
                    }
                }
                // When the current key is not in the grid, A0 is highlighted, but the preview
                // keeps its own key.
                if(!found && clr != null){
                    clr.setSelected(true);
                }
            }
            ScrollView sv = new ScrollView(ctx);
            sv.setScrollbarFadingEnabled(false);
            sv.addView(swatchList);
            // Height 0 with weight 1 lets the scrolling grid take whatever height the preview and
            // the controls leave.
            llp = new LinearLayout.LayoutParams(-1, 0);
            llp.weight = 1;
            ll.addView(sv, llp);
        }
        {
            LinearLayout bl = new LinearLayout(ctx);
            {
                bl.setOrientation(LinearLayout.HORIZONTAL);
                bl.setPadding(0, dp2, 0, 0);
                ll.addView(bl, new LinearLayout.LayoutParams(-1, -2));
            }
            ColorStateList tint = LocaleManager.getIconTintColor(ctx);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, -2);
            bp.weight=1;
            final ImageButton solid = ViewUtils.newPlainCompatViewH(ctx);
            solid.setImageDrawable(LocaleManager.applyTint(createIcon(ctx, false), tint));
            bl.addView(solid, bp);
            final ImageButton gradient = ViewUtils.newPlainCompatViewH(ctx);
            gradient.setImageDrawable(LocaleManager.applyTint(createIcon(ctx, true), tint));
            bl.addView(gradient, bp);
            final ColorPreview capturedPreview = preview;
            solid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    solid.setSelected(true);
                    gradient.setSelected(false);
                    capturedPreview.setMode(0);
                }
            });
            gradient.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    solid.setSelected(false);
                    gradient.setSelected(true);
                    capturedPreview.setMode(1);
                }
            });
            // The initial highlight follows the model's type: type 1 marks the circle-icon button,
            // and any other type marks the line-icon button.
            if(capturedPreview.getModel().getType() == 1){
                gradient.setSelected(true);
            }
            else{
                solid.setSelected(true);
            }
            LinearLayout l = new LinearLayout(ctx);
            {
                l.setGravity(Gravity.CENTER_VERTICAL);
                l.setOrientation(LinearLayout.HORIZONTAL);
                l.setPadding(0, dp2, 0, 0);
                ll.addView(l);
            }
            final LSlider slide = new LSlider(ctx);
            {
                slide.setRange(0, 359);
                // The slider shows the angle shifted by 180 degrees. For example, angle 90 sets
                // progress (90 + 180) % 360 = 270, and the listener maps 270 back through (270 +
                // 180) % 360 = 90.
                slide.setProgress((capturedPreview.getModel().getAngle() + 180)%360);
                slide.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
                    @Override
                    public void onProgressChanged(LSlider slider, int progress, boolean fromTouch) {
                        int value = (progress + 180)%360;
                        capturedPreview.setHue(value);
                    }

                    @Override
                    public void onStartTrackingTouch(LSlider slider) {
                    }

                    @Override
                    public void onStopTrackingTouch(LSlider slider) {
                    }

                    @Override
                    public String formatValue(int progress) {
                        // The label shows the raw slider position, not the stored angle.
                        return progress + "\u00b0";
                    }
                });
                LRangeButton svlb = new LRangeButton(slide, ctx);
                {
                    svlb.setIncDecAlwaysVisible(true);
                    l.addView(svlb, new LinearLayout.LayoutParams(-2, -2));
                    l.addView(slide, new LinearLayout.LayoutParams(0, -2, 1));
                }
            }
        }
        d.setButtonLabel(1, LocaleManager.getString2(ctx,47));
        d.setButtonLabel(0, LocaleManager.getString2(ctx, 49));
        d.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog d, int which) {
                // The dialog closes for every button; only index 0 applies the edit.
                d.dismiss3();
                if(which == 0){
                    color.copyFrom(preview.getModel());
                    if(curveListener != null){
                        // A failing listener is only logged, so the redraw below still happens.
                        try {
                            curveListener.onColorChanged();
                        }
                        catch (Throwable t){
                            t.printStackTrace();
                        }
                    }
                    ColorPickerView.this.postInvalidate();
                }
            }
        });
        d.setCustomView(ll);
        d.setSizeLimits(360, 0);
        d.show();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        int pt = getPaddingTop();
        int pl = getPaddingLeft();
        int pr = getPaddingRight();
        int pb = getPaddingBottom();
        float w = width-pl-pr;
        float h = height-pt-pb;
        canvas.translate(pl, pt);
        // Reacts only to changes of enabled state. Enabled uses white to black; disabled swaps the
        // white for a translucent white, which greys the preview.
        if(isEnabled() != wasEnabled){
            wasEnabled = isEnabled();
            if(wasEnabled){
                previewModel.setColors(Color.WHITE, Color.BLACK);
            }
            else{
                previewModel.setColors(0x80FFFFFF, Color.BLACK);
            }
        }
        if(this.color != null) {
            String key = this.color.getKey();
            // The key is copied at draw time, so a key change made to the bound color elsewhere
            // shows on the next draw.
            if (!previewModel.getKey().equals(key)) {
                previewModel.setKey(key);
            }
        }
        // Coordinates lie inside the padding because the canvas was translated above; the angle is
        // always 180, whatever angle the bound color holds.
        paint.setShader(this.previewModel.createShader(0, 0, w, h, 180));
        canvas.drawRect(0,0,w,h, paint);
        paint.setShader(null);
    }

    public void setColor(ColorValue color){
        this.color = color;
        previewModel.setKey(this.color.getKey());
        postInvalidate();
    }

    /**
     * Builds a size by size icon path: two concentric circles when gradient is true, four
     * horizontal lines otherwise.
     */
    private Drawable createIcon(android.content.Context ctx, boolean gradient){
        int sw = LocaleManager.dpToPx(ctx, 1);
        int size = LocaleManager.dpToPx(ctx,20);
        android.graphics.Path p = new android.graphics.Path();
        if(gradient){
            float x = size / 2f;
            float y = size / 2f;
            // Leaves a stroke-width margin on both sides so the outer circle fits inside the icon.
            int inner = size - sw * 2;
            float r = Math.min(inner, inner);
            p.addCircle(x, y, r / 2f, android.graphics.Path.Direction.CW);
            p.addCircle(x, y, r / 4f, android.graphics.Path.Direction.CW);
        }
        else{
            // Lines sit at y = sw, size/2 - size/5, size/2 + size/5 and size - sw. With size 20 px
            // and sw 1 px, and size/5 using integer division, that gives 1, 6, 14 and 19.
            float x = sw;
            float y = x;
            float w = size - sw;
            p.moveTo(x, y);
            p.lineTo(w, y);
            y = size / 2f;
            y = y - (size / 5);
            p.moveTo(x, y);
            p.lineTo(w, y);
            y = size / 2f;
            y = y + (size / 5);
            p.moveTo(x, y);
            p.lineTo(w, y);
            y = w;
            p.moveTo(x, y);
            p.lineTo(w, y);
        }
        return new PathDrawable(ctx, p, size, size);
    }

    public void setOnCurveChangedListener(ColorChangeListener listener){
        curveListener = listener;
    }

    /**
     * Dialog-side preview that owns a separate ColorValue and draws it at the model's own angle,
     * unlike the outer button.
     */
    private static class ColorPreview extends androidx.appcompat.widget.AppCompatImageView {
        private ColorValue model;
        private Paint paint = new Paint();

        public ColorPreview(Context context) {
            super(context);
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            model = new ColorValue();
            model.setType(0);
            model.setColors(Color.WHITE, Color.BLACK);
        }

        public void setModel(ColorValue cv){
            this.model.copyFrom(cv);
            postInvalidate();
        }

        /**
         * Changes only the type; key and angle carry over between modes.
         */
        public void setMode(int mode){
            this.model.setType(mode);
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            int pt = getPaddingTop();
            int pl = getPaddingLeft();
            int pr = getPaddingRight();
            int pb = getPaddingBottom();
            canvas.translate(pl, pt);
            ColorValue model = this.model;
            int angle = model.getAngle();
            paint.setShader(model.createShader(0, 0, (float)width-pl-pr, (float)height-pt-pb, angle));
            canvas.drawRect(0,0, (float)width-pl-pr, (float)height-pt-pb, paint);
            paint.setShader(null);
        }

        public ColorValue getModel(){
            return this.model;
        }

        public void setSelectedKey(String key){
            this.model.setKey(key);
            postInvalidate();
        }

        public void setHue(int hue) {
            this.model.setAngle(hue);
            postInvalidate();
        }
    }

    /**
     * Square swatch that paints a preset shader; its selected state comes from the ImageButton it
     * extends.
     */
    private static class SwatchView extends AppCompatImageButton {
        private Paint paint = new Paint();
        private Shader shader;
        /**
         * Design size shared by every swatch shader; changing it changes both the shader space and
         * the scaling in onDraw.
         */
        public static int swatchWidth=48;
        public static int swatchHeight=48;

        public SwatchView(Context context) {
            super(context);
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
        }

        public void setShader(Shader shader){
            this.shader = shader;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            int pt = getPaddingTop();
            int pl = getPaddingLeft();
            int pr = getPaddingRight();
            int pb = getPaddingBottom();
            canvas.translate(pl, pt);
            // Scaling maps the fixed design square onto the padded area; e.g. a 96 px wide content
            // area doubles the 48-unit width.
            canvas.scale(((float)width-pl-pr)/swatchWidth, ((float)height-pt-pb)/swatchHeight);
            paint.setShader(this.shader);
            canvas.drawRect(0,0, swatchWidth, swatchHeight, paint);
            paint.setShader(null);
        }


        @Override
           public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
            // Height is forced to the measured width, so swatches stay square whatever height the
            // grid offers.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }

    }
}
