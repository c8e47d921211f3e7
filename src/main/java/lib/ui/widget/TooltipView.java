/*
 * Text tooltip shown in its own window through WindowManager rather than inside the view
 * hierarchy, placed relative to an anchor view and removed after a delay. show adds the view to
 * the window if it has no parent yet. updatePosition then measures it and moves the window, and a
 * WeakHandler message 0 later triggers dismiss. The window is neither focusable nor touchable, so
 * touches pass through to whatever lies beneath.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;

import app.filesaver.WeakHandler;
import app.res.LocaleManager;

import com.guru.rummy.R;

public class TooltipView extends AppCompatTextView implements WeakHandler.MessageCallback
{
    private WeakHandler handler = new WeakHandler(this);
    private WindowManager.LayoutParams popupParams;
    private WindowManager windowManager;
    
    /**
     * Scratch array for the anchor's x and y. Inside updatePosition an int parameter with the same
     * name holds the placement flags, so this array is reached as this.location.
     */
    private int[] location = new int[2];
    
    public TooltipView(Context context)
    {
        super(context);
        
        setMinimumWidth(LocaleManager.dpToPx(context, 48));
        setMinimumHeight(LocaleManager.dpToPx(context, 40));
        setBackgroundResource(R.drawable.widget_tooltip_bg);
        setTextColor(LocaleManager.getColorCompat(context, R.color.toast_text_dark));
        setGravity(Gravity.CENTER);
        
        popupParams = new WindowManager.LayoutParams();
        // x and y are measured from the top-left corner.
        popupParams.gravity = Gravity.LEFT | Gravity.TOP;
        popupParams.x = 0;
        popupParams.y = 0;
        popupParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        popupParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        popupParams.format = PixelFormat.TRANSLUCENT;
        popupParams.windowAnimations = 0;
        popupParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // Below API 24 the window is laid out in screen coordinates, which matches the
        // getLocationOnScreen call in updatePosition.
        if(Build.VERSION.SDK_INT<24)
        {
            popupParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        }
        
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    }
    
    private void updatePosition(View anchorView, int location, int offsetX, int offsetY)
    {
        int anchorW = anchorView.getWidth();
        int anchorH = anchorView.getHeight();
        // The coordinate source follows the window flags. On API 24 and later, if
        // getLocationInWindowRoot fails, the tooltip stays where it was.
        if(Build.VERSION.SDK_INT<24)
            anchorView.getLocationOnScreen(this.location);
        else if(!ViewUtils.getLocationInWindowRoot(anchorView, this.location))
            return;
        
        // A spec of 0 is UNSPECIFIED with size 0, so this yields the tooltip's natural content
        // size.
        measure(0, 0);
        int viewW = getMeasuredWidth();
        int viewH = getMeasuredHeight();
        int yPos = 0;
        int xPos = 0;
        
        // Horizontal: 0x2 centers, 0x4 aligns to the right edge; vertical: 0x10 centers, 0x20 aligns to the bottom.
        if((location&0x2)!=0)
            xPos = ((anchorW-viewW)/2);
        else if((location&0x4)!=0)
            xPos = anchorW-viewW;
        
        // Without any flag the tooltip is aligned to the anchor's top-left. For example, with
        // anchorW 100, viewW 60 and 0x2 set, xPos is 20 before the anchor x is added.
        if((location&0x10)!=0)
            yPos = ((anchorH-viewH)/2);
        else if((location&0x20)!=0)
            yPos = anchorH-viewH;
        
        xPos += (this.location[0]+offsetX);
        yPos += (this.location[1]+offsetY);
        
        // Calling updateViewLayout is skipped when the position has not changed.
        if((xPos==popupParams.x) &&
                (yPos==popupParams.y))
            return;
        
        this.popupParams.x = xPos;
        this.popupParams.y = yPos;
        // Window errors are printed and otherwise ignored, leaving the tooltip in place.
        try
        {
            windowManager.updateViewLayout(TooltipView.this, popupParams);
        }
        catch(Exception e)
        {e.printStackTrace();}
    }
    
    @Override
    public void handleMessage(WeakHandler refHandler, Message msg)
    {
        if(refHandler!=handler) return;
        
        if(msg.what==0)
            dismiss();
    }
    
    public void dismiss()
    {
        // The parent is non-null only while the view is added to the window, so a second dismiss
        // does nothing.
        if(getParent()!=null)
        {
            try
            {
                windowManager.removeView(TooltipView.this);
            }
            catch(Exception e)
            {e.printStackTrace();}
        }
    }
    
    public void show(String message, View anchorView,
                     int gravity, int offsetX, int offsetY,
                     int duration)
    {
        // When the anchor is detached, nothing changes: an existing tooltip and its timer are left
        // as they are.
        if(!ViewCompat.isAttachedToWindow(anchorView))
            return;
        
        setText(message);
        
        if(getParent()==null)
        {
            try
            {
                // The view is added at the previous x and y, and updatePosition moves it straight
                // after.
                windowManager.addView(TooltipView.this, popupParams);
            }
            catch(Exception e)
            {e.printStackTrace();}
        }
        
        updatePosition(anchorView, gravity, offsetX, offsetY);
        
        // Each show restarts the dismiss timer; duration is in milliseconds.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, duration);
    }
}
