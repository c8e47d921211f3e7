package app.activity;

import android.content.Context;
import android.net.Uri;

import app.metadata.ExifManager;
import app.metadata.GeoCoordinate;
import app.editor.ImageInfo;

public class PhotoInfo {
    public long size;
    public long dateModified;
    public String path;
    public String mimeType;
    public String name;
    public int width;
    public int height;
    public String density;
    public String iccProfile;
    public String exifText;
    public String iptcText;
    public String xmpText;
    public GeoCoordinate gps;
    public boolean hasExif;
    public String uri;
    public String title;

    /**
     * Copies the item's fields into a new PhotoInfo. A null uri becomes an empty string, and title
     * is always null.
     */
    public static PhotoInfo fromMediaItem(Context context, ImageInfo item) {
        PhotoInfo result = new PhotoInfo();

        Uri uri = item.getUri();
        result.uri = (uri != null) ? uri.toString() : "";

        result.path = item.getPath();
        result.name = item.getName();
        result.mimeType = item.getMimeType();
        result.size = item.getSize();
        result.dateModified = item.getModifiedTime();
        result.width = item.getWidth();
        result.height = item.getHeight();

        // getExif() on the item must not return null, because its result is used right away
        // without a check.
        ExifManager exifManager = item.getExif();
        result.gps = exifManager.getGpsInfo();

        result.density = exifManager.getDensity().toLocalizedString(context);

        result.iccProfile = exifManager.describeIcc();
        result.hasExif = exifManager.hasExifData();
        result.exifText = exifManager.describeTiff();
        result.iptcText = exifManager.getIptcText();
        result.xmpText = exifManager.getXmpText();
        result.title = null;

        return result;
    }
}
