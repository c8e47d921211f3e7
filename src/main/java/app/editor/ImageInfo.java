/*
 * Holds descriptive facts about one opened image: location, display name, byte size, modified
 * time, pixel size, format and MIME type, plus EXIF data and a DatePlaceholders set built from the
 * name and the EXIF data. load gathers these from the Uri through files or a content query, while
 * loadFromUri fills them from the Uri alone. saveTo writes them into a Bundle, readSnapshot reads
 * them back into an ImageInfoSnapshot without touching this object, and applySnapshot copies a
 * snapshot in. Each of the three filling methods ends with refreshMetadata, so the metadata
 * follows the current name and EXIF data.
 */
package app.editor;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import app.drawing.DatePlaceholders;
import app.metadata.DimensionValue;
import app.metadata.ExifManager;
import app.storage.StorageUtils;

import java.io.File;
import java.util.List;

import lib.image.bitmap.LBitmapCodec;

public class ImageInfo {
    /**
     * Kept for this object's lifetime and reloaded or reset in place by the load methods, so
     * references returned by getExif and getMetadata stay current.
     */
    private final ExifManager exif = new ExifManager();
    private final DatePlaceholders metadata = new DatePlaceholders();
    private Uri uri;
    private LBitmapCodec.ImageFormat format;
    private String mimeType;
    private String path;
    private String name;
    private long size;
    private long modifiedTime;
    private int width;
    private int height;

    //
    // Constructor
    //
    public ImageInfo() {
    }

    //
    // Load
    //
    public void load(Context context, Uri uri, LBitmapCodec.ImageFormat formatHint, int width, int height) {
        this.uri = uri;
        this.path = StorageUtils.getPathFromUri(context, uri);
        this.name = StorageUtils.getDisplayName(context, uri);
        // The name is never left null; an unresolved name becomes empty.
        if (this.name == null) {
            this.name = "";
        }
        // Size and time stay 0 for schemes other than file and content.
        this.size = 0;
        this.modifiedTime = 0;
        final String scheme = uri.getScheme();
        // For file Uris, File.length and lastModified give 0 when the file can't be read.
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            final File file = new File(uri.getPath());
            this.size = file.length();
            this.modifiedTime = file.lastModified();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Size is read as a string and parsed; a non-numeric value is logged and
                    // leaves size at 0.
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
                        try {
                            size = Long.parseLong(cursor.getString(columnIndex));
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    columnIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
                    if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
                        try {
                            modifiedTime = cursor.getLong(columnIndex);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    // MediaStore DATE_MODIFIED is in seconds, so it is scaled to milliseconds:
                    // 1500 becomes 1,500,000.
                    if (modifiedTime <= 0) {
                        columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
                        if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
                            try {
                                modifiedTime = cursor.getLong(columnIndex) * 1000;
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Last fallback: a resolved absolute path is checked on disk for its modified time.
            if (modifiedTime <= 0 && path != null && path.startsWith("/")) {
                modifiedTime = new File(path).lastModified();
            }
        }
        this.width = width;
        this.height = height;
        this.exif.load(context, uri);
        // EXIF is loaded first because the format is resolved from it, with formatHint as input. A
        // known format decides the MIME type, otherwise the resolver's type is used, and a null or
        // empty result becomes image/unknown.
        this.format = exif.resolveFormat(formatHint);
        if (format != LBitmapCodec.ImageFormat.UNKNOWN) {
            mimeType = LBitmapCodec.mimeType(format);
        } else {
            mimeType = StorageUtils.getMimeType(context, uri);
        }
        if (mimeType == null || mimeType.isEmpty()) {
            mimeType = "image/unknown";
        }
        refreshMetadata();
    }

    public void saveTo(Bundle outState) {
        // Keys match the ones readSnapshot reads; the two densities are stored as spec strings
        // taken from the EXIF manager.
        outState.putParcelable("i.uri", uri);
        outState.putString("i.path", path);
        outState.putString("i.name", name);
        outState.putString("i.format", LBitmapCodec.formatName(format));
        outState.putString("i.mimeType", mimeType);
        outState.putLong("i.size", size);
        outState.putLong("i.modifiedTime", modifiedTime);
        outState.putInt("i.width", width);
        outState.putInt("i.height", height);
        outState.putString("i.density", exif.getDensity().toSpecString());
        outState.putString("i.densityCurrent", exif.getOutputDensity().toSpecString());
    }

    //
    // Get
    //
    public Uri getUri() {
        return uri;
    }

    public LBitmapCodec.ImageFormat getFormat() {
        return format;
    }

    public long getSize() {
        return size;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public DatePlaceholders getMetadata() {
        return metadata;
    }

    public ExifManager getExif() {
        return exif;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    /**
     * Fills the fields from the Uri alone, with no I/O: the last path segment becomes the name,
     * format and MIME type are unknown, size and time are zero, and EXIF is cleared.
     */
    public void loadFromUri(Uri uri, int width, int height) {
        this.uri = uri;
        this.path = null;
        final List<String> pathSegments = uri.getPathSegments();
        if (pathSegments != null && pathSegments.size() > 0) {
            this.name = pathSegments.get(pathSegments.size() - 1);
        } else {
            this.name = null;
        }
        if (this.name == null) {
            this.name = "";
        }
        this.format = LBitmapCodec.ImageFormat.UNKNOWN;
        this.mimeType = "image/unknown";
        this.size = 0;
        this.modifiedTime = 0;
        this.width = width;
        this.height = height;
        this.exif.reset();
        refreshMetadata();
    }

    //
    // ImageInfoSnapshot
    //
    public static class ImageInfoSnapshot {
        /**
         * Plain copy of the saved fields, filled by readSnapshot and applied by applySnapshot, so
         * a restore is split into reading and applying.
         */
        Uri uri;
        String path;
        String name;
        String format;
        String mimeType;
        long size;
        long modifiedTime;
        int width;
        int height;
        String metaPath;
        String density;
        String densityCurrent;
    }

    public ImageInfoSnapshot readSnapshot(Bundle savedInstanceState) {
        // A missing uri means nothing was saved, so null is returned; missing numbers read as 0.
        final Uri uri = (Uri) savedInstanceState.getParcelable("i.uri");
        if (uri == null) {
            return null;
        }
        final ImageInfoSnapshot reader = new ImageInfoSnapshot();
        reader.uri = uri;
        reader.path = savedInstanceState.getString("i.path");
        reader.name = savedInstanceState.getString("i.name");
        if (reader.name == null) {
            reader.name = "";
        }
        reader.format = savedInstanceState.getString("i.format");
        reader.mimeType = savedInstanceState.getString("i.mimeType");
        if (reader.mimeType == null || reader.mimeType.isEmpty()) {
            reader.mimeType = "image/unknown";
        }
        reader.size = savedInstanceState.getLong("i.size");
        reader.modifiedTime = savedInstanceState.getLong("i.modifiedTime");
        reader.width = savedInstanceState.getInt("i.width");
        reader.height = savedInstanceState.getInt("i.height");
        // metaPath comes from the r.metaPath entry, which saveTo does not write; when it is
        // absent, applySnapshot resets EXIF instead of loading it.
        reader.metaPath = savedInstanceState.getString("r.metaPath");
        reader.density = savedInstanceState.getString("i.density");
        reader.densityCurrent = savedInstanceState.getString("i.densityCurrent");
        return reader;
    }

    public void applySnapshot(Context context, ImageInfoSnapshot snapshot) {
        this.uri = snapshot.uri;
        this.path = snapshot.path;
        this.name = snapshot.name;
        // The format is parsed back from the name that saveTo stored.
        this.format = LBitmapCodec.parseFormat(snapshot.format);
        this.mimeType = snapshot.mimeType;
        this.size = snapshot.size;
        this.modifiedTime = snapshot.modifiedTime;
        this.width = snapshot.width;
        this.height = snapshot.height;
        // EXIF is loaded or reset before the densities are applied, so the saved densities replace
        // whatever the loaded data held.
        if (snapshot.metaPath != null) {
            this.exif.load(context, Uri.fromFile(new File(snapshot.metaPath)));
        } else {
            this.exif.reset();
        }
        final DimensionValue value = new DimensionValue();
        value.parse(snapshot.density);
        this.exif.setDensity(value);
        value.parse(snapshot.densityCurrent);
        this.exif.setOutputDensity(value);
        refreshMetadata();
    }

    //
    // refreshMetadata
    //
    public void refreshMetadata() {
        // Rebuilds from scratch (clear, then name, then EXIF entries), so nothing from a previous
        // image remains.
        this.metadata.clear();
        this.metadata.setName(name);
        this.metadata.addFrom(exif);
    }
}
