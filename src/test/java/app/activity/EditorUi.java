package app.activity;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import core.editor.PhotoView;

/** Waiting and view lookup shared by the editor page tests. */
final class EditorUi {
    private EditorUi() {
    }

    interface Cond { boolean ok(); }

    /** Loading dialogs render on their own threads; their results come back on the main looper. */
    static void waitFor(Cond c) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (c.ok()) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    interface Match { boolean ok(View v); }

    /** The first shown view that matches, depth first. */
    static View find(View v, Match m) {
        if (v.isShown() && m.ok(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = find(((ViewGroup) v).getChildAt(i), m);
                if (t != null) return t;
            }
        }
        return null;
    }

    static <T> T find(View v, Class<T> cls, String text) {
        return cls.cast(find(v, x -> cls.isInstance(x) && (text == null || text.equals(((TextView) x).getText().toString()))));
    }

    /** A touch at image pixel (x, y), mapped as the view maps it (fit scale, centred). */
    static void touch(PhotoView view, int action, float x, float y) {
        float s = view.getScale();
        float vx = x * s + (view.getWidth() - view.getBitmapWidth() * s) / 2f;
        float vy = y * s + (view.getHeight() - view.getBitmapHeight() * s) / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, vx, vy, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A straight stroke in ten steps, in image pixels. */
    static void stroke(PhotoView view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10f, y0 + (y1 - y0) * i / 10f);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }
}
