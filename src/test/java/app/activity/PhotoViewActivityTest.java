package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import core.editor.PhotoView;

/**
 * The editor opened the way other apps open it (ACTION_VIEW on a made 40x20 PNG in the app's
 * files dir), and its edits surviving the activity being recreated.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewActivityTest {
    private Uri uri;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Context context = RuntimeEnvironment.getApplication();
        final Bitmap bmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.GREEN);
        final File file = new File(context.getFilesDir(), "viewed.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        uri = Uri.fromFile(file);
    }

    private static PhotoView findPhotoView(View v) {
        if (v instanceof PhotoView) return (PhotoView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                PhotoView p = findPhotoView(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }

    /** The image is decoded on the loading dialog's thread; its events come back on the main looper. */
    private static PhotoView waitLoaded(Activity activity) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            PhotoView view = findPhotoView(activity.getWindow().getDecorView());
            if (view != null && view.isLoaded()) {
                ShadowLooper.idleMainLooper();
                return view;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("image not loaded");
    }

    private ActivityController<PhotoViewActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setClass(RuntimeEnvironment.getApplication(), PhotoViewActivity.class);
        return Robolectric.buildActivity(PhotoViewActivity.class, intent).setup();
    }

    @Test
    public void viewIntentOpensTheImage() throws Exception {
        PhotoView view = waitLoaded(launch().get());
        assertEquals(40, view.getBitmapWidth());
        assertEquals(20, view.getBitmapHeight());
        assertEquals("viewed.png", view.getImageInfo().getName());
        assertFalse(view.isModified());
        assertEquals(Color.GREEN, view.getBitmap().getPixel(5, 5));
    }

    @Test
    public void recreatedEditorKeepsTheEditedImageAndItsHistory() throws Exception {
        ActivityController<PhotoViewActivity> controller = launch();
        PhotoView view = waitLoaded(controller.get());
        view.setPage("Rotation", 256);
        view.setRotationAngle(90);
        assertTrue(view.loadImage(null));

        controller.recreate();
        PhotoView restored = waitLoaded(controller.get());
        assertEquals(20, restored.getBitmapWidth());
        assertEquals(40, restored.getBitmapHeight());
        assertTrue(restored.isModified());
        assertTrue(restored.getUndoCount() >= 1);
    }
}
