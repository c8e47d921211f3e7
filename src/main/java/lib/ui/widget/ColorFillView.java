/*
 * Image view that stacks a ColorDrawable over a "colorcodeview" string drawable and stretches both
 * to the view bounds with FIT_XY. setColor changes only the top layer, which starts transparent,
 * so the lower layer shows through until a colour is set and under any translucent colour.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import app.res.LocaleManager;

public class ColorFillView extends AppCompatImageView
{
    private ColorDrawable colorFill;
    
    public ColorFillView(Context context)
    {
        super(context);
        
        colorFill = new ColorDrawable(Color.TRANSPARENT);
        
        setImageDrawable(new LayerDrawable(new Drawable[] {
            LocaleManager.createStringDrawable(context, "colorcodeview"),
            colorFill
        }));
        setScaleType(ImageView.ScaleType.FIT_XY);
    }
    
    public void setColor(int color)
    {
        colorFill.setColor(color);
    }
}
