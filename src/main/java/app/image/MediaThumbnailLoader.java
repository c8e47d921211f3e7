/*
 * Produces thumbnail bitmaps at the current target size for file paths or content URIs, for a
 * caching base class that calls fetchBitmap. The constructor uses a config value and the device
 * API level to decide whether every request goes to ThumbnailCache. Otherwise only hidden paths,
 * content URIs and scoped-storage builds go there, and plain files are resolved through
 * MediaStore. For those files the image id is looked up by path and the mini-thumbnail file is
 * found or generated. The original path and that file are then stored in fileIndex, so later calls
 * skip the queries. onReset drops fileIndex, the hidden-directory cache and ThumbnailCache
 * together.
 */
package app.image;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.MediaStore;

import app.log.LogHelper;
import app.storage.FeatureFlags;
import app.storage.StorageUtils;
import base.cloud.ConfigReader;
import lib.image.bitmap.BitmapUtils;

import java.io.File;

public class MediaThumbnailLoader extends BitmapCache {
    /**
     * Set once in the constructor; when true, fetchBitmap never reaches the MediaStore queries.
     */
    private boolean useThumbnailDb = false;
    /**
     * Passed to StorageUtils.isHiddenPath on each plain-path request and cleared on reset.
     */
    private final StorageUtils.HiddenDirCache cache;
    private final Context context;
    /**
     * Maps an original file path to its thumbnail file, and is filled only from the MediaStore
     * route.
     */
    private final ThumbnailIndex fileIndex;

    private int width, height;
    /**
     * Makes ThumbnailCache.configure run once, on the first fetch rather than at construction.
     */
    private boolean initialized = false;
    
    public MediaThumbnailLoader(Context context, int width, int height) {
        super(context, 1.0f);
        cache = new StorageUtils.HiddenDirCache();
        this.context = context.getApplicationContext();
        this.width = width;
        this.height = height;
        fileIndex = new ThumbnailIndex();
        // A value of 0 or less, or one above the running API level, keeps the file route; for
        // example, a value of 29 on API 28 picks the file route.
        long minApiVer =
                ConfigReader.getLong("thumbnail_db_min_api");
        if (minApiVer > 0 && Build.VERSION.SDK_INT >= minApiVer) {
            useThumbnailDb = true;
            LogHelper.info(this, "using thumbnail db");
        } else {
            useThumbnailDb = false;
            LogHelper.info(this, "using thumbnail file");
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        // Only a real size change trims the cache, so repeated calls with the same size keep the
        // cached bitmaps.
        if (width != this.width || height != this.height) {
            LogHelper.info(this, "setBitmapSize: "
                    + this.width + "x" + this.height
                            + " -> " + width + "x" + height);
            this.width = width;
            this.height = height;
            trimCache();
        }
    }

    @Override
    public void onReset() {
        super.onReset();
        fileIndex.invalidate();
        cache.clear();
        ThumbnailCache.invalidate();
    }

    @Override
    public Bitmap fetchBitmap(String filePath) {
        if (!initialized) {
            initialized = true;
            ThumbnailCache.configure(context);
        }
        // The checks run in this order: database flag, scoped storage, content URI, hidden path.
        // Each sends the request to ThumbnailCache, and only a visible plain path without scoped
        // storage reaches the MediaStore lookup.
        if (!useThumbnailDb) {
            if (!FeatureFlags.scopedStorage) {
                if (!filePath.startsWith("content://")) {
                    if (StorageUtils.isHiddenPath(filePath, cache)) {
                        return ThumbnailCache.getThumbnail(
                                context, filePath, width, height);
                    } else {
                        // A remembered thumbnail file avoids both MediaStore queries.
                        ThumbnailIndex.IndexEntry e = fileIndex.get(filePath);
                        if (e != null) {
                            return decodeFile(e.cachePath, width, height, e.hash);
                        }
                        Cursor cursor = null;
                        // The DATA column is matched against the canonicalized path, not the raw
                        // filePath.
                        String path = StorageUtils.canonicalizePath(filePath);
                        try {
                            cursor = context.getContentResolver().query(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    new String[] { MediaStore.Images.Media._ID },
                                    MediaStore.Images.Media.DATA + " = ?",
                                    new String[] { path }, null);
                            String imageId;
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                imageId = cursor.getString(
                                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                                // The cursor is closed and nulled before the variable is reused
                                // for the next query, so the finally block does not close it
                                // twice.
                                cursor.close();
                                cursor = null;
                            } else {
                                // An unknown file is passed to the media scanner and this call
                                // returns null; a later call may find the file once it has been
                                // scanned.
                                StorageUtils.scanFile(context, path, null);
                                return null;
                            }
                            long id = Long.parseLong(imageId);
                            cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(
                                    context.getContentResolver(), id,
                                    MediaStore.Images.Thumbnails.MINI_KIND, null);
                            String thumbPath = null;
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                thumbPath = cursor.getString(
                                        cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
                            }
                            if (cursor != null) {
                                cursor.close();
                                cursor = null;
                            }
                            if (thumbPath != null) {
                                // The MediaStore row may point at a file that no longer exists; in
                                // that case control falls through to generation below.
                                if (new File(thumbPath).exists()) {
                                    e = fileIndex.put(filePath, thumbPath);
                                    return decodeFile(e.cachePath, width, height, e.hash);
                                }
                            }
                            // Generate the thumbnail, then look up the file it was stored in.
                            Bitmap thumbBmp =
                                    MediaStore.Images.Thumbnails.getThumbnail(
                                        context.getContentResolver(), id,
                                        MediaStore.Images.Thumbnails.MINI_KIND, null);
                            if (thumbBmp == null) {
                                return null;
                            }
                            // Only the side effect of generation is needed here; the returned
                            // bitmap is recycled, and the stored file is decoded at the requested
                            // size instead.
                            BitmapUtils.recycle(thumbBmp);
                            try {
                                cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(
                                        context.getContentResolver(), id,
                                        MediaStore.Images.Thumbnails.MINI_KIND, null);
                                String newPath = null;
                                if (cursor != null && cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    newPath = cursor.getString(
                                            cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
                                }
                                if (cursor != null) {
                                    cursor.close();
                                    cursor = null;
                                }
                                if (newPath != null) {
                                    e = fileIndex.put(filePath, newPath);
                                    return decodeFile(e.cachePath, width, height, e.hash);
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        } finally {
                            // Releases a cursor that was left open when an exception interrupted
                            // one of the queries.
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                } else {
                    return ThumbnailCache.getThumbnail(
                            context, filePath, width, height);
                }
            } else {
                return ThumbnailCache.getThumbnail(
                        context, filePath, width, height);
            }
        } else {
            return ThumbnailCache.getThumbnail(context, filePath, width, height);
        }
        // Reached when the MediaStore route finds no thumbnail file or an exception was caught.
        return null;
    }
}
