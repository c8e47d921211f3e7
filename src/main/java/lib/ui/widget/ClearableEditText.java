/*
 * Edit text that shows a clear icon as its right compound drawable while it holds text, and
 * empties itself when a tap both starts and ends over that icon. A text watcher toggles the icon
 * on every change. A touch listener installed on the superclass records in touchingClear whether a
 * press began on the icon, shows the pressed drawable state, and consumes those events.
 * setOnTouchListener is overridden so that an outside listener is chained behind the internal one
 * instead of replacing it.
 */
package lib.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import app.res.LocaleManager;

import com.guru.rummy.R;

public class ClearableEditText extends AppCompatEditText
{
    private Drawable clearIcon;
    /**
     * Holds the drawable state to restore after a press; it is overwritten with the icon's current
     * state on each ACTION_DOWN that lands on the icon.
     */
    private int[] enabledState = { android.R.attr.state_enabled };
    private int[] pressedState = { android.R.attr.state_enabled, android.R.attr.state_pressed };
    private boolean touchingClear;
    private View.OnTouchListener userTouchListener;
    
    public ClearableEditText(Context context)
    {
        super(context);
        init();
    }
    
    private void setClearIconVisible(boolean visible)
    {
        // Returning early when nothing changes avoids resetting the compound drawables on every
        // keystroke.
        if(clearIcon.isVisible()==visible) return;
        
        clearIcon.setVisible(visible, false);
        // When hidden, the icon is removed from the right slot entirely, which is why the touch
        // tests also check isVisible.
        setCompoundDrawablesWithIntrinsicBounds(null, null, visible ? clearIcon : null, null);
    }
    
    @Override
    public void setOnTouchListener(View.OnTouchListener l)
    {
        // The listener is stored rather than passed to super, and it only receives events that the
        // clear-icon handling does not consume.
        userTouchListener = l;
    }
    
    @SuppressLint("ClickableViewAccessibility")
    private void init()
    {
        Context context = getContext();
        
        clearIcon = LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_clear);
        setCompoundDrawablePadding(LocaleManager.dpToPx(context, 8));
        
        // A new drawable starts out visible, so this call passes the equality check and is what
        // removes the icon before any text exists.
        setClearIconVisible(false);
        
        super.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean handledHere = false;
                
                switch(event.getActionMasked())
                {
                case MotionEvent.ACTION_DOWN:
                    // The hit area is the strip to the right of the icon's left edge, measured
                    // inward from the right padding. For example, with width 300, right padding 16
                    // and a 24 px icon, x must exceed 260.
                    touchingClear = clearIcon.isVisible() &&
                        (event.getX()>(getWidth()-getPaddingRight()-clearIcon.getIntrinsicWidth())) &&
                        (event.getY()>=0 && event.getY()<=getHeight());
                    if(touchingClear)
                    {
                        handledHere = true;
                        enabledState = clearIcon.getState();
                        clearIcon.setState(pressedState);
                    }
                    break;
                
                case MotionEvent.ACTION_UP:
                    if(touchingClear)
                    {
                        handledHere = true;
                        touchingClear = false;
                        clearIcon.setState(enabledState);
                        // Position is tested again on release, so lifting the finger outside the
                        // icon restores its state without clearing the text.
                        if(clearIcon.isVisible() &&
                            (event.getX()>(getWidth()-getPaddingRight()-clearIcon.getIntrinsicWidth())) &&
                            (event.getY()>=0 && event.getY()<=getHeight()))
                        {
                            setError(null);
                            // Setting empty text fires onTextChanged with length 0, which hides
                            // the icon.
                            setText("");
                            requestFocus();
                        }
                    }
                    else touchingClear = false;
                    break;
                    
                // A cancelled gesture only restores the icon state and never clears the text.
                case MotionEvent.ACTION_CANCEL:
                    if(touchingClear)
                    {
                        touchingClear = false;
                        clearIcon.setState(enabledState);
                    }
                    break;
                }
                
                if(handledHere) return true;
                
                // Returning false when there is no user listener lets the EditText's own touch
                // handling run.
                return (userTouchListener!=null) ? userTouchListener.onTouch(v, event) : false;
            }
        });
        
        addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public final void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                setClearIconVisible(charSequence.length()>0);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
    }
}
