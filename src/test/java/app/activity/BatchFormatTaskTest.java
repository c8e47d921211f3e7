package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import base.settings.SettingsStore;
import lib.image.bitmap.LBitmapCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The batch "Format" task (PassThroughResizeAction on the ImageSaveTask base) turns two made PNG
 * images into JPEG files named by the template, reporting each item to the page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatchFormatTaskTest {

    private static ImageSource png(File dir, String name, int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(dir, name);
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new ImageSource(f.getPath(), name, "image/png", f.lastModified(), null, null);
    }

    @Test
    public void convertsTwoImagesToJpeg() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        Context context = activity;
        File in = new File(context.getCacheDir(), "in");
        File out = new File(context.getCacheDir(), "out");
        assertTrue(in.mkdirs() && out.mkdirs());
        ArrayList<ImageSource> images = new ArrayList<>();
        images.add(png(in, "red.png", 30, 20, Color.RED));
        images.add(png(in, "blue.png", 16, 12, Color.BLUE));

        final List<ImageJob> jobs = new ArrayList<>();
        final boolean[] finished = {false};
        BasePage page = new BasePage(activity) {
            @Override public View findView(int id) { return null; }
            @Override public void bindView(View view) { }
            @Override public void bindData(ImageJob job) { jobs.add(job); }
            @Override public void refresh() { finished[0] = true; }
            @Override public void display(String name, boolean visible) { }
        };

        SaveOptions options = new SaveOptions(new SettingsStore.FilterValues());
        options.directory = out.getPath();
        options.filename = "{#name#}";
        options.format = LBitmapCodec.ImageFormat.JPEG;
        options.quality = 90;

        PassThroughResizeAction task = new PassThroughResizeAction(activity, "Format", "Format");
        task.bind(page, page.getSizeLimit());
        task.start(images, options);
        for (int i = 0; i < 500 && !finished[0]; i++) {
            ShadowLooper.shadowMainLooper().idle();
            Thread.sleep(10);
        }

        assertTrue(finished[0]);
        assertEquals(2, jobs.size());
        int[][] sizes = {{30, 20}, {16, 12}};
        String[] names = {"red.jpg", "blue.jpg"};
        for (int i = 0; i < 2; i++) {
            ImageJob job = jobs.get(i);
            assertTrue(job.message, job.success);
            assertEquals(names[i], job.outputName);
            File file = new File(out, names[i]);
            BitmapFactory.Options o = new BitmapFactory.Options();
            Bitmap decoded = BitmapFactory.decodeFile(file.getPath(), o);
            assertNotNull(decoded);
            assertEquals("image/jpeg", o.outMimeType);
            assertEquals(sizes[i][0], decoded.getWidth());
            assertEquals(sizes[i][1], decoded.getHeight());
        }
        assertEquals(100, jobs.get(1).progress);
    }
}
