package app.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.res.LocaleManager;
import core.editor.PhotoView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorFilterPagesTest {
    private Activity activity;
    private PhotoEditLayout host;
    private PhotoView view;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(200, 100, 50));
        File file = new File(context.getCacheDir(), "page.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        intent.setClass(context, PhotoViewActivity.class);
        activity = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            host = find(activity.getWindow().getDecorView(), PhotoEditLayout.class, null);
            if (host != null && host.getPhotoView().isLoaded()) break;
            Thread.sleep(20);
        }
        view = host.getPhotoView();
        assertTrue(view.isLoaded());
        ShadowLooper.idleMainLooper();
    }

    private static <T> T find(View v, Class<T> cls, String text) {
        if (cls.isInstance(v) && (text == null || text.equals(((android.widget.TextView) v).getText().toString()))) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private void tool(String key, int textId) {
        Button b = find(host, Button.class, LocaleManager.getString2(activity, textId));
        assertNotNull("tool button " + textId, b);
        b.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(key, view.getPageKey());
    }

    @Test public void color() { tool("Color", 433); }
    @Test public void curve() { tool("Filter.Color.Curve", 441); }
    @Test public void level() { tool("Filter.Color.Level", 442); }
    @Test public void effect() { tool("Filter.Effect", 454); }
    @Test public void effect2() { tool("Filter.Effect2", 455); }
    @Test public void frame() { tool("Filter.Frame", 456); }
    @Test public void correction() { tool("Filter.Correction", 542); }
    @Test public void denoise() { tool("Denoise", 552); }
    @Test public void cropFree() { tool("Crop.Free", 648); }
}
