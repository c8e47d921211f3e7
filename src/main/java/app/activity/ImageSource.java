/*
 * Holds one image entry for processing. Path, title, MIME type, modification time and uri are
 * fixed. The selection flag, tag and position are mutable; selection starts false and position
 * starts at 0.
 */
package app.activity;

import android.net.Uri;

public class ImageSource {
    public final String path;
    public final String title;
    public final String mimeType;
    public final long lastModified;
    public final Uri uri;
    public boolean selected;
    public Object tag;
    public int position;

    public ImageSource(String path, String title, String mimeType, long modified, Uri uri, Object tag) {
        this.path = path;
        this.title = title;
        this.mimeType = mimeType;
        this.lastModified = modified;
        this.uri = uri;
        this.selected = false;
        this.tag = tag;
        this.position = 0;
    }
}
