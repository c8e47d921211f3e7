package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.metadata.ExifManager;
import app.metadata.MetadataModel;
import base.settings.SettingsStore;
import lib.image.bitmap.LBitmapCodec;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Batch tasks on the ImageSaveTask base, run on made images with the outputs read back: "Format"
 * (PassThroughResizeAction) converts PNG to JPEG, "MetaData" (JpegFormat) rewrites EXIF.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatchTasksTest {

    private BaseActivity activity;
    private File in;
    private File out;
    private final List<ImageJob> jobs = new ArrayList<>();
    private boolean finished;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        in = new File(activity.getCacheDir(), "in");
        out = new File(activity.getCacheDir(), "out");
        assertTrue(in.mkdirs() && out.mkdirs());
    }

    private ImageSource image(String name, int w, int h, int color, Bitmap.CompressFormat format) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(in, name);
        try (OutputStream os = new FileOutputStream(f)) {
            b.compress(format, 100, os);
        }
        return new ImageSource(f.getPath(), name, "image/*", f.lastModified(), null, null);
    }

    private SaveOptions options() {
        SaveOptions options = new SaveOptions(new SettingsStore.FilterValues());
        options.directory = out.getPath();
        options.filename = "{#name#}";
        options.format = LBitmapCodec.ImageFormat.JPEG;
        options.quality = 90;
        return options;
    }

    private void run(ImageSaveTask task, ArrayList<ImageSource> images, SaveOptions options) throws Exception {
        BasePage page = new BasePage(activity) {
            @Override public View findView(int id) { return null; }
            @Override public void bindView(View view) { }
            @Override public void bindData(ImageJob job) { jobs.add(job); }
            @Override public void refresh() { finished = true; }
            @Override public void display(String name, boolean visible) { }
        };
        task.bind(page, page.getSizeLimit());
        task.start(images, options);
        for (int i = 0; i < 500 && !finished; i++) {
            ShadowLooper.shadowMainLooper().idle();
            Thread.sleep(10);
        }
        assertTrue(finished);
        assertEquals(images.size(), jobs.size());
        for (ImageJob job : jobs) {
            assertTrue(job.message, job.success);
        }
    }

    @Test
    public void formatTaskConvertsTwoImagesToJpeg() throws Exception {
        ArrayList<ImageSource> images = new ArrayList<>();
        images.add(image("red.png", 30, 20, Color.RED, Bitmap.CompressFormat.PNG));
        images.add(image("blue.png", 16, 12, Color.BLUE, Bitmap.CompressFormat.PNG));
        run(new PassThroughResizeAction(activity, "Format", "Format"), images, options());

        int[][] sizes = {{30, 20}, {16, 12}};
        String[] names = {"red.jpg", "blue.jpg"};
        for (int i = 0; i < 2; i++) {
            assertEquals(names[i], jobs.get(i).outputName);
            BitmapFactory.Options o = new BitmapFactory.Options();
            Bitmap decoded = BitmapFactory.decodeFile(new File(out, names[i]).getPath(), o);
            assertNotNull(decoded);
            assertEquals("image/jpeg", o.outMimeType);
            assertEquals(sizes[i][0], decoded.getWidth());
            assertEquals(sizes[i][1], decoded.getHeight());
        }
        assertEquals(100, jobs.get(1).progress);
    }

    @Test
    public void metadataTaskRewritesExif() throws Exception {
        ImageSource plain = image("plain.jpg", 20, 10, Color.GREEN, Bitmap.CompressFormat.JPEG);
        TiffOutputSet set = new TiffOutputSet();
        set.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_ARTIST, "Ann");
        set.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_MAKE, "Maker");
        File source = new File(in, "photo.jpg");
        try (OutputStream os = new FileOutputStream(source)) {
            new ExifRewriter().updateExifMetadataLossless(new File(plain.path), os, set);
        }
        ArrayList<ImageSource> images = new ArrayList<>();
        images.add(new ImageSource(source.getPath(), "photo.jpg", "image/jpeg", source.lastModified(), null, null));

        SaveOptions options = options();
        options.mode = 2;
        options.updateNonEmptyOnly = true;
        for (MetadataModel.MetadataEntry entry : options.exifWriter.getEntries()) {
            if ("Artist".equals(entry.getName())) {
                entry.setOriginalValue("Zed");
            }
        }
        run(new JpegFormat(activity, "MetaData", "MetaData"), images, options);

        ExifManager saved = new ExifManager();
        saved.load(activity, Uri.fromFile(new File(out, "photo.jpg")));
        assertEquals("Zed", saved.getArtist());
        assertEquals("Maker", saved.getMake());
    }
}
