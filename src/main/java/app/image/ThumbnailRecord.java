/*
 * Holds one THUMBNAIL row for ThumbnailDatabase. The six-argument constructor sets id to -1 for
 * insertion, and getRecord fills every field except data.
 */
package app.image;

public class ThumbnailRecord {
    long id;
    String uri;
    long fileSize;
    byte[] data;
    long size;
    long checkedTime;
    long modifiedTime;

    public ThumbnailRecord() {
    }

    public ThumbnailRecord(String uri, byte[] data, long size,
            long checkedTime, long modifiedTime, long fileSize) {
        this.id = -1;
        this.uri = uri;
        this.data = data;
        this.size = size;
        this.checkedTime = checkedTime;
        this.modifiedTime = modifiedTime;
        this.fileSize = fileSize;
    }
}
