/*
 * The overlay is shown as soon as it is constructed, because the constructor adds it full-size to
 * the activity's root coordinator layout. A WeakHandler carries the delayed message back to
 * handleMessage, which finishes only for this overlay's own handler. close() calls clearTarget on
 * that handler, the same call the close button makes before finishing.
 */
package app.activity;

import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;

import com.guru.rummy.R;

import app.filesaver.Template;
import app.filesaver.WeakHandler;
import app.res.LocaleManager;
import app.storage.DisplayUtil;
import lib.ui.widget.ViewUtils;

/**
 * Dimmed full-screen overlay that adds itself to the activity's root coordinator layout, shows a
 * centered message, and calls ActivityCompat.finishAffinity after one second or when the close button is pressed.
 */
public class SplashOverlay extends FrameLayout implements WeakHandler.MessageCallback {
    /**
     * Created with this overlay as its message callback, so delayed messages come back to
     * handleMessage.
     */
    private final WeakHandler handler = new WeakHandler(this);

    public SplashOverlay(final BaseActivity activity) {
        super(activity);
        setBackgroundColor(0xc0000000);
        // Returning true consumes every touch, so nothing under the dimmed layer reacts.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        TextView textView = ViewUtils.newStartAlignedTextView(activity);
        textView.setTextColor(0xffffffff);
        // The message text comes from a template with app_name filled in.
        Template t = new Template(LocaleManager.getString2(activity, 220));
        t.setValue("app_name", LocaleManager.getString2(activity, 1));
        textView.setText(t.render());
        // Text is 20dp on density class 3 or above and 16dp otherwise.
        ViewUtils.setTextSizePx(textView, LocaleManager.dpToPx(activity, DisplayUtil.getDensityClass(activity) >= 3 ? 20 : 16));
        LayoutParams p1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p1.gravity = Gravity.CENTER;
        addView(textView, p1);

        ImageButton closeButton = ViewUtils.newPlainCompatViewH(activity);
        closeButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(activity, R.drawable.ic_close));
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // clearTarget runs before finishAffinity here, the same call close() makes.
                handler.clearTarget();
                ActivityCompat.finishAffinity(activity);
            }
        });
        LayoutParams p2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p2.gravity = Gravity.TOP|Gravity.END;
        addView(closeButton, p2);

        activity.getRootCoordinatorLayout().addView(SplashOverlay.this, new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                CoordinatorLayout.LayoutParams.MATCH_PARENT));

        // Message code 0 after 1000 ms; handleMessage ignores the code and checks only the sender.
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void handleMessage(WeakHandler whandler, Message msg) {
        // Only this overlay's own handler may end the task; messages from any other handler are
        // ignored.
        if (whandler == handler) {
            ActivityCompat.finishAffinity((BaseActivity) getContext());
        }
    }

    public void close() {
        handler.clearTarget();
    }
}
