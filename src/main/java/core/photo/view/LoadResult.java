package core.photo.view;

import app.editor.BitmapHistory;
import app.editor.ImageInfo;

/**
 * What PhotoView.restoreSession read from a saved bundle; PhotoView.restore applies it.
 * restoreEdits tells the caller the saved image had unsaved edits, so a reload from the source
 * should be marked modified.
 */
public class LoadResult {
    public boolean restoreEdits;
    public ImageInfo.ImageInfoSnapshot snapshot;
    public BitmapHistory.HistoryState history;
    public long level = -1;
    public boolean alpha = true;
    public boolean modified;

    public boolean isReady() {
        return snapshot != null && (history != null || level >= 0);
    }
}
