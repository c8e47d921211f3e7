package app.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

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
}
