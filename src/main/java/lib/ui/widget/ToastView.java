/*
 * In-layout toast: one text view on a dark background that fades in, stays for a set time and
 * fades out. show sets the text, cancels any pending hide, starts a 500 ms fade-in and posts
 * message 0 on a WeakHandler. When that message arrives, handleMessage calls hide, which fades out
 * and sets the view GONE at the end. attach builds one and adds it centred to a CoordinatorLayout,
 * optionally anchored to another view.
 */
package lib.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.filesaver.WeakHandler;
import app.res.LocaleManager;

import com.guru.rummy.R;

public class ToastView extends LinearLayout implements WeakHandler.MessageCallback
{
    /**
     * Message 0 is the only message used; removing it before posting again restarts the timer on
     * each show.
     */
    private WeakHandler handler = new WeakHandler(this);
    
    private TextView messageView;
    
    public ToastView(Context context)
    {
        super(context);
        init(context);
    }
    
    private void init(Context context)
    {
        setBackgroundResource(R.drawable.widget_toast_bg_dark);
        
        messageView = ViewUtils.newStartAlignedTextView(context);
        messageView.setTextColor(LocaleManager.getColorCompat(context, R.color.toast_text_dark));
        messageView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        ViewUtils.setTextSizePx(messageView, LocaleManager.spToPx(context, 14));
        messageView.setLineSpacing(0, 1.2f);
        LayoutParams messageLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        messageLP.leftMargin = LocaleManager.dpToPx(context, 24);
        messageLP.rightMargin = messageLP.leftMargin;
        messageLP.topMargin = LocaleManager.dpToPx(context, 15);
        messageLP.bottomMargin = messageLP.topMargin;
        addView(messageView, messageLP);
        
        // Starting GONE at alpha 0 makes the first show fade in from fully transparent.
        setVisibility(View.GONE);
        setAlpha(0);
    }
    
    public void setTextColor(int color)
    {
        messageView.setTextColor(color);
    }
    
    public void show(String message, boolean isLong)
    {
        messageView.setText(message);
        
        handler.removeMessages(0);
        // The view becomes VISIBLE through showListener when the fade-in starts, not before.
        animate().alpha(1.f).setDuration(500).setListener(showListener);
        
        // The 3500 or 2000 ms delay is counted from this call, so it includes the 500 ms fade-in.
        handler.sendEmptyMessageDelayed(0, (isLong) ? 3500 : 2000);
    }
    
    public void hide()
    {
        handler.removeMessages(0);
        animate().alpha(0).setDuration(500).setListener(hideListener);
    }
    
    @Override
    public void handleMessage(WeakHandler refHandler, Message msg)
    {
        // Messages from any other handler are ignored.
        if(refHandler!=handler) return;
        
        switch(msg.what)
        {
        case 0:
            hide();
            break;
        }
    }
    
    private AnimatorListenerAdapter showListener = new AnimatorListenerAdapter()
    {
        public void onAnimationStart(Animator animation)
        {
            setVisibility(View.VISIBLE);
        }
    };
    
    private AnimatorListenerAdapter hideListener = new AnimatorListenerAdapter()
    {
        public void onAnimationEnd(Animator animation)
        {
            setVisibility(View.GONE);
        }
    };
    
    public static ToastView attach(CoordinatorLayout parent, int anchorId)
    {
        Context context = parent.getContext();
        
        ToastView toastView = new ToastView(context);
        CoordinatorLayout.LayoutParams toastCLP = new CoordinatorLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        toastCLP.gravity = Gravity.CENTER;
        // An anchorId of 0 means no anchor, and the toast is simply centred in the parent.
        if(anchorId!=0)
        {
            toastCLP.anchorGravity = Gravity.CENTER;
            toastCLP.setAnchorId(anchorId);
        }
        int margin = LocaleManager.dpToPx(context, 8);
        toastCLP.topMargin = margin;
        toastCLP.bottomMargin = margin;
        toastCLP.leftMargin = margin;
        toastCLP.rightMargin = margin;
        parent.addView(toastView, toastCLP);
        
        return toastView;
    }
}
