/*
 * Computes a view size that keeps a stored width-to-height ratio within the parent's measure
 * specs, writing the result into one reused MeasuredSize object. setAspectRatio stores the ratio,
 * and measure reads it on each call. When either stored side is zero or negative, measure falls
 * back to View.getDefaultSize for both dimensions. The returned object is shared between calls, so
 * a caller that holds on to it sees it overwritten by the next measure.
 */
package lib.ui.widget;

import android.view.View;
import android.view.View.MeasureSpec;

public class AspectRatioMeasurer
{
    /**
     * Result holder; the single instance in measured is refilled by every measure call instead of
     * being allocated each time.
     */
    static class MeasuredSize
    {
        int measuredWidth;
        int measuredHeight;
        
        public int getWidth()
        {
            return this.measuredWidth;
        }
        
        public int getHeight()
        {
            return this.measuredHeight;
        }
    }
    
    private int width;
    private int height;

    private MeasuredSize measured = new MeasuredSize();
    
    public AspectRatioMeasurer()
    {
        super();
    }
    
    public boolean hasAspectRatio()
    {
        return width>0 && height>0;
    }

    protected MeasuredSize measure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        // These defaults are what is returned when no ratio is set: getDefaultSize gives the spec
        // size for AT_MOST and EXACTLY and the stored value for UNSPECIFIED.
        int width = View.getDefaultSize(this.width, widthMeasureSpec);
        int height = View.getDefaultSize(this.height, heightMeasureSpec);
        if(hasAspectRatio())
        {
            final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            final int widthSpecSize =  MeasureSpec.getSize(widthMeasureSpec);
            final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            final int heightSpecSize =  MeasureSpec.getSize(heightMeasureSpec);
            
            if(widthSpecMode==MeasureSpec.EXACTLY &&
                    heightSpecMode==MeasureSpec.EXACTLY)
            {
                // Parent says what dimensions we can have, thanks!
                width = widthSpecSize;
                // The check below compares ratios by cross-multiplying and then shrinks one side.
                // For example, with a 16:9 ratio and exact specs of 400x300, 16*300=4800 is more
                // than 400*9=3600, so height becomes 400*9/16=225.
                height = heightSpecSize;
                
                // Adjust width or height to maintain aspect ratio
                if((this.width * height) < (width * this.height))
                {
                    // Too wide
                    width = (height * this.width / this.height);
                }
                else if((this.width * height) > (width * this.height))
                {
                    // Too high
                    height = (width * this.height / this.width);
                }
            }
            else if(widthSpecMode==MeasureSpec.EXACTLY)
            {
                // Only the width is fixed.
                width = widthSpecSize;
                // Integer division truncates, so with 16:9 and an exact width of 401 the height is
                // 401*9/16=225.
                height = (this.height * width / this.width);
                // Only the height is capped here; width stays at the exact spec, so the ratio is
                // not kept once the cap applies.
                if(heightSpecMode==MeasureSpec.AT_MOST && height>heightSpecSize)
                {
                    // Only respect AT_MOST.
                    height = heightSpecSize;
                }
            }
            else if(heightSpecMode==MeasureSpec.EXACTLY)
            {
                // Only the height is fixed.
                height = heightSpecSize;
                width = (this.width * height / this.height);
                if(widthSpecMode==MeasureSpec.AT_MOST && width>widthSpecSize)
                {
                    // Only respect AT_MOST.
                    width = widthSpecSize;
                }
            }
            else
            {
                // Neither dimension is fixed.
                width = this.width;
                // The stored width and height serve both as the ratio and as the preferred size in
                // pixels.
                height = this.height;

                if(heightSpecMode==MeasureSpec.AT_MOST && height>heightSpecSize)
                {
                    // Only respect AT_MOST.
                    height = heightSpecSize;
                    // Width is scaled by the same factor as height: stored 200x100 with AT_MOST 50
                    // for height gives height 50 and width 200*50/100=100.
                    width = (width*height) / this.height;
                }
                // This runs after the height cap, so when both caps apply the width result
                // decides. Continuing the example, AT_MOST 80 for width gives width 80 and height
                // 80*100/200=40.
                if(widthSpecMode==MeasureSpec.AT_MOST && width>widthSpecSize)
                {
                    // Only respect AT_MOST
                    width = widthSpecSize;
                    height = (width * this.height) / this.width;
                }
            }
        }
        
        // Store the measurements as a convenience.
        measured.measuredWidth = width;
        measured.measuredHeight = height;
        
        return measured;
    }
    
    public void setAspectRatio(int width, int height)
    {
        // A zero or negative value on either side turns off ratio handling through hasAspectRatio.
        this.width = width;
        this.height = height;
    }
    
    public boolean matches(int width, int height)
    {
        // Compares the exact stored values, not the ratios, so 2:1 does not match 4:2.
        return (this.width==width && this.height==height);
    }
}
