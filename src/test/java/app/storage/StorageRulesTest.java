/*
 * Checks StorageUtils name cleaning and hidden-folder detection, FileUtils.mkdirs error codes, and
 * ArchiveWriter output read back with java.util.zip. Each test works in the app cache folder. The
 * archive test writes a ZIP with a comment and three entries, then reopens it as UTF-8 to compare
 * names, methods and bytes.
 */
package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.archive.ArchiveWriter;
import lib.exception.LException;
import lib.file.Errno;
import lib.file.FileUtils;

/** File-name, folder and archive rules that saving, the file browser and the ZIP tool rest on. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void namesAreSanitised() {
        // Each of / : * ? | becomes one underscore, so the dot and extension survive. Surrounding
        // spaces are trimmed, and a tab inside becomes an underscore.
        assertEquals("a_b_c__d_.jpg", StorageUtils.sanitizeName("a/b:c*?d|.jpg", 0));
        assertEquals("x", StorageUtils.sanitizeName("  x  ", 0));
        assertEquals("a_b", StorageUtils.sanitizeName("a\tb", 0));
        // ".." is replaced by _invalid_, while getSafePath keeps the slashes and replaces only the
        // colon.
        assertEquals("_invalid_", StorageUtils.getSafeName(".."));
        assertEquals("/sdcard/Pictures/a_b.png", StorageUtils.getSafePath("/sdcard/Pictures/a:b.png"));

        // Over-long names lose their middle, marked with "...", and fit 255 UTF-8 bytes minus
        // the padding kept for a suffix.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            sb.append('\u00e9'); // two bytes each
        }
        // 200 é characters are 400 bytes, and with start and end.jpg the name is 412 bytes. That
        // is above the 245 left after 10 bytes of padding, so the middle is cut.
        String name = StorageUtils.sanitizeName("start" + sb + "end.jpg", 10);
        assertTrue(name.startsWith("start"));
        assertTrue(name.endsWith("end.jpg"));
        assertTrue(name.contains("..."));
        assertTrue(name.getBytes(StandardCharsets.UTF_8).length <= 245);
    }

    @Test
    public void nomediaHidesFolderContents() throws Exception {
        File root = new File(context.getCacheDir(), "browse");
        File hidden = new File(root, "hidden/sub");
        // Creates the folder with a .nomedia file in it. A second call on the existing folder must
        // not throw, unlike FileUtils.mkdirs below.
        StorageUtils.prepareNoMediaDir(new File(root, "hidden").getAbsolutePath());
        // A second call on the existing folder is fine.
        StorageUtils.prepareNoMediaDir(new File(root, "hidden").getAbsolutePath());
        FileUtils.mkdirs(hidden);
        File visible = new File(root, "visible");
        FileUtils.mkdirs(visible);

        assertTrue(new File(root, "hidden/.nomedia").isFile());
        assertTrue(StorageUtils.isHiddenPath(new File(hidden, "a.jpg").getAbsolutePath(), null));
        StorageUtils.HiddenDirCache cache = new StorageUtils.HiddenDirCache();
        // With or without a HiddenDirCache, a file two levels below a .nomedia folder is hidden, a
        // file in a plain folder is not, and a dot-prefixed name is hidden anywhere.
        assertTrue(StorageUtils.isHiddenPath(new File(hidden, "b.jpg").getAbsolutePath(), cache));
        assertFalse(StorageUtils.isHiddenPath(new File(visible, "a.jpg").getAbsolutePath(), cache));
        assertTrue(StorageUtils.isHiddenPath(new File(visible, ".a.jpg").getAbsolutePath(), cache));

        try {
            FileUtils.mkdirs(visible);
            throw new AssertionError("mkdirs on an existing folder must fail");
        } catch (LException ex) {
            // mkdirs reports an existing folder as an LException carrying EEXIST.
            assertTrue(ex.matchesCode(Errno.EEXIST));
        }
    }

    @Test
    public void archiveRoundTrip() throws Exception {
        File src = new File(context.getCacheDir(), "photo.jpg");
        byte[] photo = new byte[5000];
        for (int i = 0; i < photo.length; i++) {
            // A repeating 0..6 byte pattern compresses well, so the level-9 entry must shrink
            // below 5000 bytes.
            photo[i] = (byte) (i % 7);
        }
        try (FileOutputStream out = new FileOutputStream(src)) {
            out.write(photo);
        }
        byte[] ini = "[layer]\nname=\u00fcber\n".getBytes(StandardCharsets.UTF_8);

        File zipFile = new File(context.getCacheDir(), "out.zip");
        ArchiveWriter writer = new ArchiveWriter(new FileOutputStream(zipFile));
        writer.begin("Project File(Layers) version 1", "UTF-8");
        // The last argument sets the compression: -1 gives a deflated entry and 0 a stored one, as
        // the asserts below check.
        writer.addStream(new ByteArrayInputStream(ini), "layers.ini", new Date(1577836800000L), -1);
        writer.addStream(new ByteArrayInputStream(ini), "\u00fcber.txt", new Date(), 0);
        writer.addFile(src, 9);
        // close finishes the archive and must come before the ZipFile read.
        writer.close();

        try (ZipFile zip = new ZipFile(zipFile, StandardCharsets.UTF_8)) {
            assertEquals("Project File(Layers) version 1", zip.getComment());
            assertEquals(3, zip.size());
            ZipEntry e = zip.getEntry("layers.ini");
            assertEquals(ZipEntry.DEFLATED, e.getMethod());
            assertArrayEquals(ini, zip.getInputStream(e).readAllBytes());
            ZipEntry stored = zip.getEntry("\u00fcber.txt");
            assertEquals(ZipEntry.STORED, stored.getMethod());
            assertArrayEquals(ini, zip.getInputStream(stored).readAllBytes());
            ZipEntry p = zip.getEntry("photo.jpg");
            assertTrue(p.getCompressedSize() < photo.length);
            assertArrayEquals(photo, zip.getInputStream(p).readAllBytes());
        }
    }
}
