/*
 * Registers the two content providers with Robolectric and drives them through the
 * ContentResolver. FileShareProvider hands out read-only URIs for existing files, using the name
 * and MIME type the caller gives. LShareProvider maps a folder tag and a file name onto a writable
 * file under the app's files folder. readAll closes each stream it drains.
 */
package app.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareProvidersTest {

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    @Test
    public void sharedFileIsReadableAndReadOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registering under the package name plus .files lets the resolver route the share URIs
        // below to this provider.
        Robolectric.setupContentProvider(FileShareProvider.class, context.getPackageName() + ".files");
        File file = new File(context.getCacheDir(), "out.zip");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        ContentResolver resolver = context.getContentResolver();

        // The display name becomes the last path segment, and getType reports the given MIME type.
        Uri uri = FileShareProvider.getInstance().getShareUri(file.getPath(), "photos.zip", "application/zip");
        assertEquals("photos.zip", uri.getLastPathSegment());
        assertEquals("application/zip", resolver.getType(uri));
        assertArrayEquals(new byte[] {1, 2, 3}, readAll(resolver.openInputStream(uri)));
        try {
            // Opening for writing must throw SecurityException.
            resolver.openOutputStream(uri);
            fail("shared files are read-only");
        } catch (SecurityException expected) {
        }

        // A path with no file behind it yields null.
        assertNull(FileShareProvider.getInstance().getShareUri(new File(context.getCacheDir(), "missing").getPath(), null, "image/png"));
        ArrayList<FileShareProvider.MediaEntry> entries = new ArrayList<>();
        entries.add(new FileShareProvider.MediaEntry(file.getPath(), "application/zip"));
        entries.add(new FileShareProvider.MediaEntry(Uri.parse("content://media/external/images/media/7")));
        // File entries are given share URIs in place, and the content URI entry keeps its URI
        // unchanged.
        assertTrue(FileShareProvider.getInstance().registerEntries(entries));
        assertArrayEquals(new byte[] {1, 2, 3}, readAll(resolver.openInputStream(entries.get(0).uri)));
        assertEquals("content://media/external/images/media/7", entries.get(1).uri.toString());
    }

    @Test
    public void cameraOutputIsWrittenIntoItsFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(LShareProvider.class, context.getPackageName() + ".share");
        ContentResolver resolver = context.getContentResolver();

        // Writing to the i-camera tag lands in files/camera/shot.jpg, and the .jpg name gives
        // image/jpeg.
        Uri uri = LShareProvider.buildUri("i-camera", 1234L, "shot.jpg");
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(new byte[] {9, 8});
        }
        assertArrayEquals(new byte[] {9, 8}, readAll(new java.io.FileInputStream(new File(context.getFilesDir(), "camera/shot.jpg"))));
        assertEquals("image/jpeg", resolver.getType(uri));

        try {
            // Any other folder tag is refused with FileNotFoundException.
            resolver.openInputStream(LShareProvider.buildUri("i-secret", 1L, "shot.jpg"));
            fail("only the camera and share folders are served");
        } catch (java.io.FileNotFoundException expected) {
        }
    }
}
