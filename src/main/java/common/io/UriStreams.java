package common.io;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens streams on a content:// or file:// uri (a bare path counts as a file). Writing truncates.
 * A uri that cannot be opened throws instead of returning null.
 */
public final class UriStreams {

    private UriStreams() {
    }

    public static InputStream openInputStream(Context context, Uri uri) throws FileNotFoundException {
        if (uri == null) {
            throw new FileNotFoundException("uri is null");
        }
        InputStream is;
        String path = filePath(uri);
        if (path != null) {
            is = new FileInputStream(new File(path));
        } else {
            is = context.getContentResolver().openInputStream(uri);
        }
        if (is == null) {
            throw new FileNotFoundException("cannot open " + uri);
        }
        return is;
    }

    public static OutputStream openOutputStream(Context context, Uri uri) throws FileNotFoundException {
        if (uri == null) {
            throw new FileNotFoundException("uri is null");
        }
        OutputStream os;
        String path = filePath(uri);
        if (path != null) {
            os = new FileOutputStream(new File(path), false);
        } else {
            // "wt": write and truncate; plain "w" may leave the old tail on some providers.
            os = context.getContentResolver().openOutputStream(uri, "wt");
        }
        if (os == null) {
            throw new FileNotFoundException("cannot open " + uri);
        }
        return os;
    }

    private static String filePath(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        return null;
    }
}
