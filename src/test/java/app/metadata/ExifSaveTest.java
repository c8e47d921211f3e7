package app.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import lib.image.bitmap.LBitmapCodec;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * EXIF of a made JPEG is read by ExifManager and kept, changed or removed on save through
 * ExifManager.saveExif, onto a JPEG written by the app's own encoder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExifSaveTest {

    private Context context;
    private File dir;
    private Bitmap bitmap;
    private ExifManager exif;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        dir = context.getCacheDir();
        bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 60, 30));

        File plain = new File(dir, "plain.jpg");
        try (OutputStream out = new FileOutputStream(plain)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out));
        }
        TiffOutputSet set = new TiffOutputSet();
        TiffOutputDirectory root = set.getOrCreateRootDirectory();
        root.add(TiffTagConstants.TIFF_TAG_ARTIST, "Ann");
        root.add(TiffTagConstants.TIFF_TAG_MAKE, "Maker");
        set.getOrCreateExifDirectory().add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, "2020:01:02 03:04:05");
        set.setGPSInDegrees(13.4, 52.5);
        File source = new File(dir, "source.jpg");
        try (OutputStream out = new FileOutputStream(source)) {
            new ExifRewriter().updateExifMetadataLossless(plain, out, set);
        }

        exif = new ExifManager();
        exif.load(context, Uri.fromFile(source));
    }

    /** A fresh JPEG from the app's encoder, then saveExif onto it. */
    private File save(int mode) throws Exception {
        File target = new File(dir, "target.jpg");
        LBitmapCodec.saveBitmap(bitmap, target.getPath(), LBitmapCodec.ImageFormat.JPEG, 90, Color.WHITE, null);
        File out = new File(dir, "out" + mode + ".jpg");
        assertEquals(1, exif.saveExif(context, null, target.getPath(), out.getPath(), mode, 0L, null, true));
        Bitmap decoded = BitmapFactory.decodeFile(out.getPath());
        assertNotNull(decoded);
        assertEquals(32, decoded.getWidth());
        return out;
    }

    private static ExifManager read(Context context, File file) {
        ExifManager m = new ExifManager();
        m.load(context, Uri.fromFile(file));
        return m;
    }

    @Test
    public void readsExifOfMadeJpeg() {
        assertTrue(exif.hasExifData());
        assertEquals("Ann", exif.getArtist());
        assertEquals("Maker", exif.getMake());
        assertNotNull(exif.getGpsInfo());
        assertEquals(52.5, exif.getGpsInfo().getLatitude(), 1e-4);
        assertTrue(exif.getDateTaken() > 0);
    }

    @Test
    public void keepsExif() throws Exception {
        ExifManager saved = read(context, save(1));
        assertEquals("Ann", saved.getArtist());
        assertEquals("Maker", saved.getMake());
        assertNotNull(saved.getGpsInfo());
    }

    @Test
    public void changesEditedTag() throws Exception {
        for (MetadataModel.MetadataEntry entry : exif.getTagSettings().getEntries()) {
            if ("Artist".equals(entry.getName())) {
                entry.setOriginalValue("Bob");
            }
        }
        ExifManager saved = read(context, save(3));
        assertEquals("Bob", saved.getArtist());
        assertEquals("Maker", saved.getMake());
    }

    @Test
    public void removesExif() throws Exception {
        File out = save(4);
        ImageMetadata metadata = Imaging.getMetadata(out);
        assertTrue(metadata == null || ((JpegImageMetadata) metadata).getExif() == null);
        ExifManager saved = read(context, out);
        assertFalse(saved.hasExifData());
        assertNull(saved.getGpsInfo());
    }
}
