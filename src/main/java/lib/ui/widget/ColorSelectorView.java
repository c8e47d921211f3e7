/*
 * Row control for choosing either a solid colour or a gradient, with the toggle button's selected
 * flag as the only mode state. When unselected, the solid swatch is shown; when selected, the
 * gradient strip and a ColorPickerView bound to the same ColorValue are shown. Tapping the swatch
 * opens a ColorPicker3 that reads and writes the swatch colour directly. Tapping the strip opens a
 * GradientPicker whose replaceStops writes into graphicColor and the strip. getColor and
 * getGraphicColor report according to the mode, and setColorOrGradient loads a value and switches
 * the mode to match.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.drawing.ColorValue;
import app.res.LocaleManager;

import com.guru.rummy.R;

public class ColorSelectorView extends LinearLayout
{
    /**
     * Gradient state is edited in place for the life of the view; getGraphicColor hands out this
     * same object.
     */
    private final ColorValue graphicColor;    
    private final ImageButton modeToggle;
    private final LColorCodeView solidColorView;
    private final ColorCodeView gradientView;
    private final ColorPickerView brightnessSlider;
    
    public ColorSelectorView(final Context context)
    {
        super(context);
        setOrientation(HORIZONTAL);
        
        graphicColor = new ColorValue();
        graphicColor.setType(1);
        
        int minWidth = LocaleManager.dpToPx(context, 42);
        modeToggle = ViewUtils.newPlainCompatViewH(context);
        modeToggle.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_gradient_mode));
        modeToggle.setMinimumWidth(minWidth);
        addView(modeToggle);
        
        // Zero width with weight 1 gives the wrapper whatever row width the toggle leaves. The
        // same params object is later reused for the swatch and the gradient strip inside it.
        LayoutParams colorWrapLP = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        LinearLayout colorWrap = new LinearLayout(context);
        colorWrap.setOrientation(HORIZONTAL);
        addView(colorWrap, colorWrapLP);
        
        solidColorView = new LColorCodeView(context);
        solidColorView.setColor(Color.WHITE);
        solidColorView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View clickedView)
            {
                // The picker keeps no colour of its own: its getColor and setColor overrides go
                // straight to solidColorView.
                new ColorPicker3()
                {
                    @Override
                    public int getColor()
                    {
                        return solidColorView.getColor();
                    }
                    
                    @Override
                    public void setColor(int color)
                    {
                        solidColorView.setColor(color);
                    }
                }.createView(context);
            }
        });
        colorWrap.addView(solidColorView, colorWrapLP);
        
        gradientView = new ColorCodeView(context);
        gradientView.setColorStops(graphicColor.getColors(), graphicColor.getPositions());
        gradientView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View clickedView)
            {
                GradientPicker picker = new GradientPicker(context)
                {
                    @Override
                    public void replaceStops(int[] colors, float[] positions) {
                        // The model is updated before the strip, so the strip always shows what
                        // graphicColor holds.
                        graphicColor.setStops(colors, positions);
                        gradientView.setColorStops(colors, positions);
                    }
                };
                // The picker starts from the current stops, hides alpha and closes after one pick.
                picker.setUseAlpha(false);
                picker.setCloseOnPick(true);
                picker.setStops(graphicColor.getColors(), graphicColor.getPositions());
                picker.buildContent(context);
            }
        });
        colorWrap.addView(gradientView, colorWrapLP);
        
        brightnessSlider = new ColorPickerView(context);
        brightnessSlider.setMinimumWidth(minWidth);
        // The slider is given graphicColor itself, so it and the gradient strip work on the same
        // object.
        brightnessSlider.setColor(graphicColor);
        colorWrap.addView(brightnessSlider);
        
        modeToggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                v.setSelected(!v.isSelected());
                updateVisibility();
            }
        });
        
        // The toggle starts unselected, so the control opens in solid mode.
        updateVisibility();
    }
    
    public int getColor()
    {
        // In gradient mode white is reported as the base colour and the actual gradient comes from
        // getGraphicColor.
        return modeToggle.isSelected() ? Color.WHITE : solidColorView.getColor();
    }
    
    public ColorValue getGraphicColor()
    {
        // Null tells the caller that solid mode is active.
        return modeToggle.isSelected() ? graphicColor : null;
    }
    
    private void updateVisibility()
    {
        if(modeToggle.isSelected())
        {
            solidColorView.setVisibility(GONE);
            gradientView.setVisibility(VISIBLE);
            brightnessSlider.setVisibility(VISIBLE);
        }
        else
        {
            solidColorView.setVisibility(VISIBLE);
            gradientView.setVisibility(GONE);
            brightnessSlider.setVisibility(GONE);
        }
    }
    
    public void setColorOrGradient(int color, ColorValue gradient)
    {
        if(gradient!=null)
        {
            // Copying into the existing object keeps the slider bound to it. The solid swatch is
            // left untouched here, so it keeps its previous colour.
            graphicColor.set(gradient);
            gradientView.setColorStops(graphicColor.getColors(), graphicColor.getPositions());
            modeToggle.setSelected(true);
        }
        else
        {
            solidColorView.setColor(color);
            modeToggle.setSelected(false);
        }
        updateVisibility();
    }
}
