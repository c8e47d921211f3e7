/*
 * Stores JPEG thumbnails in a ThumbnailDatabase under the app cache directory and returns them
 * decoded to the requested bounds. configure must run first; until it finds a cache directory,
 * getThumbnail returns null. getThumbnail reuses a record while it is fresh and re-checks the
 * source's modification time and length once it is stale. Otherwise it builds a new thumbnail from
 * the system, shrinks it to about 196,608 pixels, rotates it on older releases, then compresses
 * and stores it. Failures are stored as zero-size records that suppress retries for a short time.
 * All static state except invalidateTime changes under lock.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import app.log.LogHelper;
import app.metadata.ImageOrientation;
import app.storage.StorageUtils;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;

public class ThumbnailCache {

    /**
     * The byte ceiling for stored thumbnail data is 20 x 1024 x 1024 = 20,971,520 bytes;
     * trimDatabase evicts whatever exceeds it.
     */
    static final long MAX_DATABASE_SIZE = 20 * 1024 * 1024;
    /**
     * This pixel-area limit (196,608) sets the sample size on older releases and the scale factor
     * for larger thumbnails.
     */
    static final int MAX_THUMBNAIL_SIZE = 512 * 384;

    /**
     * trimDatabase runs its size check once this many calls have accumulated or once
     * TRIM_INTERVAL_TIME milliseconds have passed since the last check, whichever comes first.
     */
    static final int TRIM_INTERVAL = 10;
    static final int TRIM_INTERVAL_TIME = 60000;

    /**
     * A record whose checkedTime is older than this value fails the freshness tests in
     * getThumbnail. invalidate sets it without taking lock.
     */
    private static AtomicLong invalidateTime = new AtomicLong(0L);

    private static final Object lock = new Object();
    /**
     * When cacheRoot and thumbnailDb are null, no cache directory is available and getThumbnail
     * returns null.
     */
    private static String cacheRoot = null;
    private static ThumbnailDatabase thumbnailDb = null;
    private static File dbFile = null;
    /**
     * Reset to 0 whenever a database is opened, so the first trimDatabase call after opening
     * always checks the size.
     */
    private static long lastTrimTime = 0;
    private static int trimCounter = 0;

    /**
     * Call this only with lock held. dbFile is resolved so getThumbnail can notice when the file
     * has been deleted; if resolving fails, dbFile stays null and that check is skipped.
     */
    private static void openDatabase(Context context) {
        thumbnailDb = new ThumbnailDatabase(context, cacheRoot + "/thumbnail.db");
        try {
            dbFile = context.getDatabasePath(thumbnailDb.getDatabaseName());
        } catch (Exception e) {
            e.printStackTrace();
            dbFile = null;
        }
        lastTrimTime = 0;
        trimCounter = 0;
    }

    /**
     * Chooses the cache directory. If none is available, caching is disabled. If it is the same
     * directory as before, nothing happens. A new directory has its thumbnails folder deleted and
     * gets thumbnail.db opened under it.
     */
    public static void configure(Context context) {
        synchronized (lock) {
            String abPath = null;
            try {
                abPath = StorageUtils.getCacheDir(context);
            } catch (LException e) {
                // ignored
            }
            if (abPath == null) {
                thumbnailDb = null;
                cacheRoot = null;
                dbFile = null;
                lastTrimTime = 0;
                trimCounter = 0;
                return;
            }
            if (abPath.equals(cacheRoot)) {
                return;
            }
            cacheRoot = abPath;

            // cleanup old cache directory.
            cleanupFolder(abPath + "/thumbnails");

            openDatabase(context);
        } // end of synchronized (lock)
    }

    /**
     * Deletes the regular files directly inside the folder, then the folder itself. Subfolders are
     * not descended into, and File.delete fails on a folder that still has entries.
     */
    private static void cleanupFolder(String folder) {
        File file = new File(folder);
        if (!file.exists()) {
            return;
        }

        LogHelper.info(ThumbnailCache.class, "Cleanup old thumbnail folder: " + folder);
        long start_time = System.currentTimeMillis();
        long deleted = 0;
        File[] files = null;
        try {
            files = file.listFiles();
        } catch (Exception e) {
            // ignored
        }
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    f.delete();
                    ++deleted;
                }
            }
        }
        file.delete();
        long elapsed = System.currentTimeMillis() - start_time;
        LogHelper.info(ThumbnailCache.class, "Cleanup old thumbnail folder: count=" + deleted + ",elapsed=" + elapsed + "ms");
    }

    /**
     * After this call, every record checked before now counts as stale on its next lookup: stored
     * thumbnails are re-verified and failure records are retried.
     */
    public static void invalidate() {
        long currentTimeMillis = System.currentTimeMillis();
        invalidateTime.set(currentTimeMillis);
    }

    /**
     * Draws source into a new RGB_565 bitmap through a scaled canvas, keeping each side at least 1
     * pixel; for example, 1024x768 at scale 0.5 gives 512x384. The caller keeps ownership of
     * source.
     */
    private static Bitmap scaleBitmap(Bitmap source, float scale) throws LException {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap target = BitmapUtils.createBitmap((int) Math.max(width * scale, 1), (int) Math.max(height * scale, 1), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(target);
        canvas.scale(scale, scale);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);

        BitmapUtils.drawBitmap(canvas, source, 0, 0, paint, true);

        BitmapUtils.releaseCanvas(canvas);
        return target;
    }

    /**
     * On Android Q and later, the content resolver builds the thumbnail from a 512x384 size hint.
     * Earlier releases decode the uri with a sample size chosen against MAX_THUMBNAIL_SIZE once
     * the bounds are known. Errors are logged and give null.
     */
    private static Bitmap loadSystemThumbnail(Context context, Uri uri) {
        Bitmap bitmap = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                bitmap = context.getContentResolver().loadThumbnail(uri, new Size(512, 384), null);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            BitmapFactory.Options options = BitmapUtils.createOptions(Bitmap.Config.RGB_565, true);
            try {
                bitmap = BitmapUtils.decodeUri(context, uri, options, true, true, new BitmapUtils.OptionsCallback() {
                    @Override
                    public void configure(BitmapFactory.Options o, LBitmapCodec.ImageFormat format) {
                        int sampleSize = BitmapUtils.calculateSampleSize(o.outWidth, o.outHeight, MAX_THUMBNAIL_SIZE);
                        o.inSampleSize = sampleSize;
                        o.inJustDecodeBounds = false;
                    }
                });
            } catch (LException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Returns {modified time, length} of the source. Content URIs take these values from media
     * info and absolute paths from the file. Other paths and failed queries leave zeros, which are
     * then stored and compared as they are.
     */
    private static long[] readStamp(Context context, String path) {
        long[] stamp = new long[]{0, 0};
        if (path.startsWith("content://")) {
            try {
                StorageUtils.readMediaInfo(context, Uri.parse(path), stamp);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (path.startsWith("/")) {
            File file = new File(path);
            stamp[0] = file.lastModified();
            stamp[1] = file.length();
        }
        return stamp;
    }

    /**
     * Call this only with lock held. For example, a total of 25 MiB passes 26,214,400 - 20,971,520
     * = 5,242,880 bytes to evict.
     */
    private static void trimDatabase() {
        long currentTimeMillis = System.currentTimeMillis();
        ++trimCounter;
        // Because of Math.abs, the time check also passes when the clock has moved backwards by
        // more than the interval.
        if (Math.abs(currentTimeMillis - lastTrimTime) < TRIM_INTERVAL_TIME &&
                trimCounter < TRIM_INTERVAL) {
            return;
        }
        lastTrimTime = currentTimeMillis;
        trimCounter = 0;

        long totalSize = thumbnailDb.totalSize();
        if (totalSize > MAX_DATABASE_SIZE) {
            long adjustSize = totalSize - MAX_DATABASE_SIZE;
            int count = thumbnailDb.evict(adjustSize);
            long currentSize = thumbnailDb.totalSize();
            LogHelper.info(ThumbnailCache.class, "adjustSize: " + count + " entries removed: size=" + currentSize);
        }
    }

    /**
     * Returns the stored or freshly built thumbnail decoded to maxWidth x maxHeight, where
     * non-positive bounds mean full size; returns null otherwise. lock is held for the whole
     * lookup and build, so concurrent callers are served one at a time.
     */
    public static Bitmap getThumbnail(Context context, String path, int maxWidth, int maxHeight) {
        synchronized (lock) {
            if (thumbnailDb == null) {
                return null;
            }
            if (dbFile != null && !dbFile.exists()) {
                openDatabase(context); // the database file is gone; reopen it
            }

            // get cached record
            ThumbnailRecord record = thumbnailDb.getRecord(path);
            // This stays null unless a stale record was re-checked, so the stamp is read at most
            // once per call.
            long[] stamp = null;
            if (record != null) {
                // A size of 0 marks a stored failure; a positive size means the record holds JPEG
                // data.
                if (record.size > 0) {
                    long currentTime = System.currentTimeMillis();
                    long baseTime = invalidateTime.get();
                    // trust the record for 10 minutes
                    if (record.checkedTime >= baseTime && record.checkedTime + 600000L >= currentTime) {
                        byte[] bytes = thumbnailDb.readData(record);
                        return BitmapCache.decodeBytes(bytes, maxWidth, maxHeight);
                    } else {
                        // check changes
                        stamp = readStamp(context, path);
                        // A changed source drops the record and falls through to rebuild it. An
                        // unchanged source has its record marked as checked now and its stored
                        // data returned.
                        if (stamp[0] != record.modifiedTime || stamp[1] != record.fileSize) {
                            // delete
                            thumbnailDb.delete(record);
                        } else {
                            // update checked time
                            thumbnailDb.updateCheckedTime(record, currentTime);
                            byte[] bytes = thumbnailDb.readData(record);
                            return BitmapCache.decodeBytes(bytes, maxWidth, maxHeight);
                        }
                    } // continue with the system thumbnail
                } else {
                    long currentTime = System.currentTimeMillis();
                    long baseTime = invalidateTime.get();
                    // not found, recheck in 30 seconds
                    // it could be available by now.
                    if (record.checkedTime >= baseTime && record.checkedTime + 30000 >= currentTime) {
                        return null;
                    }
                    // else read system thumbnail
                }
            }

            // read system thumbnail
            Uri uri;
            // Only content URIs and absolute paths are supported. Any other path returns null
            // without storing a record, so it is tried again on every call.
            if (path.startsWith("content://")) {
                try {
                    uri = Uri.parse(path);
                } catch (Throwable e) {
                    // A URI that fails to parse is stored as a failure record, so it is not
                    // retried until the 30-second window passes or invalidate is called.
                    thumbnailDb.insert(new ThumbnailRecord(path, null, 0, System.currentTimeMillis(), 0, 0));
                    return null;
                }
            } else if (path.startsWith("/")) {
                uri = Uri.fromFile(new File(path));
            } else {
                return null;
            }

            Bitmap bitmap = loadSystemThumbnail(context, uri);
            if (bitmap == null) {
                thumbnailDb.insert(new ThumbnailRecord(path, null, 0, System.currentTimeMillis(), 0, 0));
                return null;
            }

            // adjust size
            if (bitmap.getConfig() != Bitmap.Config.RGB_565
                    || bitmap.getWidth() * bitmap.getHeight() > MAX_THUMBNAIL_SIZE) {
                Bitmap temp = null;
                try {
                    float area = bitmap.getWidth() * bitmap.getHeight();
                    float scale = area > MAX_THUMBNAIL_SIZE ? (float) Math.sqrt((float) MAX_THUMBNAIL_SIZE / area) : 1;
                    temp = scaleBitmap(bitmap, scale);
                } catch (LException e) {
                    e.printStackTrace();
                    thumbnailDb.insert(new ThumbnailRecord(path, null, 0, System.currentTimeMillis(), 0, 0));
                    return null;
                } finally {
                    // the source bitmap is released in every case
                    BitmapUtils.recycle(bitmap);
                }
                bitmap = temp;
            }

            // rotate bitmap
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                int orientation = ImageOrientation.getOrientation(context, uri);
            if (ImageOrientation.hasNonDefaultOrientation(orientation)) {
                Bitmap temp = null;
                try {
                    temp = BitmapUtils.applyOrientation(bitmap, orientation);
                } catch (LException e) {
                    e.printStackTrace();
                    thumbnailDb.insert(new ThumbnailRecord(path, null, 0, System.currentTimeMillis(), 0, 0));
                    return null;
                } finally {
                    // the source bitmap is released in every case
                    BitmapUtils.recycle(bitmap);
                }
                bitmap = temp;
            }
            }

            ByteArrayOutputStream baos = null;
            byte[] bytes = null;
            try {
                baos = new ByteArrayOutputStream();
                // Compresses as JPEG at quality 85. A false return is turned into an exception so
                // that it takes the same failure-record path.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos)) {
                    throw new LException("compress", null, -10000);
                }
                bytes = baos.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
                thumbnailDb.insert(new ThumbnailRecord(path, null, 0, System.currentTimeMillis(), 0, 0));
            } finally {
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The working bitmap is always recycled here; the caller gets a bitmap decoded
                // again from the bytes at the requested bounds.
                BitmapUtils.recycle(bitmap);
            }
            if (bytes == null) {
                return null;
            }

            // The stamp is stored with the new record so that a later stale lookup can detect
            // changes to the source.
            if (stamp == null) {
                stamp = readStamp(context, path);
            }
            // insert
            long length = bytes.length;
            long currentTimeMillis = System.currentTimeMillis();
            long modifiedTime = stamp[0];
            long fileSize = stamp[1];
            // A negative insert result counts as failure, and null is returned even though the
            // thumbnail was built.
            if (thumbnailDb.insert(new ThumbnailRecord(path, bytes, length, currentTimeMillis, modifiedTime, fileSize)) < 0) {
                return null;
            }

            // trim database
            trimDatabase();
            return BitmapCache.decodeBytes(bytes, maxWidth, maxHeight);
        }
    }

}
