package app.activity;

import android.content.Context;
import android.net.Uri;

import app.metadata.ExifManager;
import app.metadata.GeoCoordinate;
import app.editor.ImageInfo;

public class PhotoInfo {
    public long dateAdded;
    public long dateModified;
    public String displayName;
    public String folderPath;
    public String mimeType;
    public int width;
    public int height;
    public String location;
    public String cameraModel;
    public String make;
    public String model;
    public String software;
    public GeoCoordinate exifData;
    public boolean hasGps;
    public String uri;
    public String notes;

    /**
     * Copies the item's fields into a new PhotoInfo. A null uri becomes an empty string, and notes
     * is always null.
     */
    public static PhotoInfo fromMediaItem(Context context, ImageInfo item) {
        PhotoInfo result = new PhotoInfo();

        Uri uri = item.getUri();
        result.uri = (uri != null) ? uri.toString() : "";

        result.displayName = item.getPath();
        result.mimeType = item.getName();
        result.folderPath = item.getMimeType();
        result.dateAdded = item.getSize();
        result.dateModified = item.getModifiedTime();
        result.width = item.getWidth();
        result.height = item.getHeight();

        // getExif() on the item must not return null, because its result is used right away
        // without a check.
        ExifManager exifManager = item.getExif();
        result.exifData = exifManager.getGpsInfo();

        result.location = exifManager.getDensity().toLocalizedString(context);

        result.cameraModel = exifManager.describeIcc();
        result.hasGps = exifManager.hasExifData();
        result.make = exifManager.describeTiff();
        result.model = exifManager.getIptcText();
        result.software = exifManager.getXmpText();
        result.notes = null;

        return result;
    }
}
