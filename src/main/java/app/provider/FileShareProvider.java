package app.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;

import app.application.LApplication;

/**
 * Lends files the app writes or browses (GIFs, ZIPs, PDFs, batch results, the bug-report log) to
 * other apps, read-only: each registered path gets content://&lt;app id&gt;.files/&lt;n&gt;/&lt;name&gt;.
 * The registry lives as long as the process.
 */
public class FileShareProvider extends ContentProvider {

    /**
     * Keyed by the id string; every read and write synchronizes on the map itself.
     */
    private static final HashMap<String, Shared> shared = new HashMap<>();
    /**
     * Incremented only under the map lock; sharing the same path twice gives two ids, so the map
     * grows with each call.
     */
    private static int nextId = 1;
    /**
     * Set by whichever of getInstance and onCreate runs first.
     */
    private static FileShareProvider instance;

    private static class Shared {
        final String path;
        final String mime;

        Shared(String path, String mime) {
            this.path = path;
            this.mime = mime;
        }
    }

    public static class MediaEntry {
        public final String path;
        public final String mime;
        public Uri uri;

        public MediaEntry(String path, String mime) {
            this.path = path;
            this.mime = mime;
        }

        /** An entry that already has a content URI to share. */
        public MediaEntry(Uri uri) {
            this.path = null;
            this.mime = null;
            this.uri = uri;
        }
    }

    /**
     * A static synchronized method locks FileShareProvider.class, the same lock onCreate takes, so
     * the two cannot both set instance.
     */
    public static synchronized FileShareProvider getInstance() {
        if (instance == null) {
            instance = new FileShareProvider();
        }
        return instance;
    }

    /**
     * @param path  the file to share
     * @param name  the name the receiver sees (null: the file's own name)
     * @param mime  its MIME type
     * @return the content URI, or null if the file can't be read
     */
    public Uri getShareUri(String path, String name, String mime) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        // Directories, missing files and unreadable files yield null rather than a URI.
        if (!file.isFile() || !file.canRead()) {
            return null;
        }
        if (name == null || name.isEmpty()) {
            name = file.getName();
        }
        String id;
        synchronized (shared) {
            // Post-increment, so the first share gets id 1.
            id = Integer.toString(nextId++);
            shared.put(id, new Shared(file.getAbsolutePath(), mime));
        }
        // The name segment is only what the receiver sees; lookup ignores it, so .../3/photo.gif
        // resolves by 3 alone.
        return new Uri.Builder().scheme("content")
            .authority(LApplication.getAppContext().getPackageName() + ".files")
            .appendPath(id).appendPath(name).build();
    }

    /**
     * Fills each entry's uri; entries made from a URI keep it.
     *
     * @return false if any file could not be registered
     */
    public boolean registerEntries(List<MediaEntry> entries) {
        // Stops at the first failure: later entries keep a null uri while earlier ones stay
        // registered.
        for (MediaEntry entry : entries) {
            if (entry.uri != null) {
                continue;
            }
            entry.uri = getShareUri(entry.path, null, entry.mime);
            if (entry.uri == null) {
                return false;
            }
        }
        return true;
    }

    private static Shared find(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Only id plus name is accepted; a URI with more or fewer segments is treated as unknown.
        if (segments.size() != 2) {
            return null;
        }
        synchronized (shared) {
            return shared.get(segments.get(0));
        }
    }

    @Override
    public boolean onCreate() {
        synchronized (FileShareProvider.class) {
            if (instance == null) {
                instance = this;
            }
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Shared s = find(uri);
        if (s == null) {
            return null;
        }
        if (projection == null) {
            // With no projection both openable columns are returned; requested columns other than
            // these two stay null in the row.
            projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = uri.getLastPathSegment();
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                // Read at query time, so it reflects the file now, and File.length gives 0 if the
                // file has gone.
                row[i] = new File(s.path).length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        Shared s = find(uri);
        return s == null ? null : s.mime;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Shared s = find(uri);
        if (s == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // Only mode "r" passes; "w" or "rw" throw even for a registered file.
        if (!"r".equals(mode)) {
            throw new SecurityException("read-only: " + uri);
        }
        return ParcelFileDescriptor.open(new File(s.path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
