/*
 * Orders ImageSource items for sorting. The order string picks the field (lastModified for "time",
 * mimeType otherwise) and the direction, and any unknown string falls back to ascending mimeType.
 * Ties in time order are broken by mimeType.
 */
package app.activity;

import java.util.Comparator;

import app.text.AlphanumComparator;

public class FileSortComparator implements Comparator<ImageSource> {
    private final int field;
    private final int direction;

    public FileSortComparator(String order) {
        if("name:asc".equals(order)) {
            this.field = 0;
            this.direction = 0;
        } else if("name:desc".equals(order)) {
            this.field = 0;
            this.direction = 1;
        } else if("time:asc".equals(order)) {
            this.field = 1;
            this.direction = 0;
        } else if("time:desc".equals(order)) {
            this.field = 1;
            this.direction = 1;
        } else {
            this.field = 0;
            this.direction = 0;
        }
    }

    @Override
    public int compare(ImageSource fi1, ImageSource fi2) {
        long diff;
        if(this.field == 1) {
            diff = fi1.lastModified - fi2.lastModified;
            if(this.direction == 1) diff = -diff;
        } else {
            diff = AlphanumComparator.compare(fi1.mimeType, fi2.mimeType);
            if(this.direction == 1) diff = -diff;
        }
        // Collapses diff to -1, 0 or 1. For the time field, a tie falls through to mimeType order,
        // which direction does not reverse.
        return diff > 0 ? 1 : ((diff < 0) ? -1 : ((this.field == 0) ? 0 : AlphanumComparator.compare(fi1.mimeType, fi2.mimeType)));
    }
}
