package app.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import app.application.LApplication;

/**
 * Serves the app's camera output and share files to other apps:
 * content://&lt;app id&gt;.share/&lt;tag&gt;/&lt;time&gt;/&lt;name&gt;. The tag says where the file is: "e-..." in
 * the external files dir, "i-..." in the internal one, in the folder named after the dash
 * ("camera", "share"). Files may be written (the camera app writes its picture through it).
 */
public class LShareProvider extends ContentProvider {

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".share";
    }

    /**
     * @param tag   "e-camera", "i-camera", "e-share" or "i-share"
     * @param time  makes each URI unique even when the name repeats
     * @param name  the file name in the tag's folder
     */
    public static Uri buildUri(String tag, long time, String name) {
        return new Uri.Builder().scheme("content").authority(getAuthority(LApplication.getAppContext()))
            .appendPath(tag).appendPath(Long.toString(time)).appendPath(name).build();
    }

    private File getFile(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 3) {
            throw new FileNotFoundException(uri.toString());
        }
        String tag = segments.get(0);
        String name = segments.get(2);
        int dash = tag.indexOf('-');
        if (dash != 1 || name.contains("/") || name.equals("..")) {
            throw new FileNotFoundException(uri.toString());
        }
        String folder = tag.substring(2);
        if (!folder.equals("camera") && !folder.equals("share")) {
            throw new FileNotFoundException(uri.toString());
        }
        File root = tag.charAt(0) == 'e' ? getContext().getExternalFilesDir(null) : getContext().getFilesDir();
        if (root == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return new File(new File(root, folder), name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = getFile(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        if (projection == null) {
            projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot < 0) {
            return "application/octet-stream";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = getFile(uri);
        if (!"r".equals(mode)) {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new FileNotFoundException(dir.getPath());
            }
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            return getFile(uri).delete() ? 1 : 0;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
