package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.editor.ImageInfo;
import app.metadata.DimensionValue;
import app.metadata.ExifManager;
import lib.image.bitmap.LBitmapCodec;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The editor's save path: ImageExporter.configure then saveBitmap writes the bitmap as JPEG and
 * carries the source's EXIF over (preserve mode) with the chosen density.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageExporterTest {

    @Test
    public void jpegSaveKeepsSourceExifAndDensity() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final Bitmap bitmap = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.CYAN);
        File plain = new File(context.getCacheDir(), "plain.jpg");
        try (OutputStream out = new FileOutputStream(plain)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        TiffOutputSet set = new TiffOutputSet();
        set.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_ARTIST, "Ann");
        File source = new File(context.getCacheDir(), "source.jpg");
        try (OutputStream out = new FileOutputStream(source)) {
            new ExifRewriter().updateExifMetadataLossless(plain, out, set);
        }
        final ImageInfo info = new ImageInfo();
        info.getDensity().load(context, Uri.fromFile(source));

        final String[] written = new String[1];
        ImageExporter exporter = new ImageExporter(context, 353, 0) {
            @Override
            public void abort() {
                try {
                    written[0] = saveBitmap();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
        exporter.setCallback(new ImageExporter.ExportCallback() {
            @Override public Bitmap getBitmap() { return bitmap; }
            @Override public String getName() { return "photo"; }
            @Override public boolean isSuccess() { return true; }
            @Override public void setExifData(DimensionValue data) { }
            @Override public void onResult(PhotoInfo result) { }
            @Override public void onError(String message) { }
            @Override public void onFinished() { }
            @Override public ImageInfo getImageInfo() { return info; }
        });
        DimensionValue dpi = new DimensionValue();
        dpi.setValueInUnit(1, 240);
        exporter.configure("photo", LBitmapCodec.ImageFormat.JPEG, 90, Color.WHITE, 1, 0L, 0, dpi);
        exporter.abort();

        assertNotNull(written[0]);
        assertTrue(written[0].endsWith("image_exif.dat"));
        ExifManager saved = new ExifManager();
        saved.load(context, Uri.fromFile(new File(written[0])));
        assertEquals(24, android.graphics.BitmapFactory.decodeFile(written[0]).getWidth());
        assertEquals("Ann", saved.getArtist());
        assertEquals(240, saved.getDensity().getValue());
    }
}
