/*
 * Keeps decoded bitmaps in a memory-bounded LRU keyed by path and shows them in ImageViews. Cache
 * misses go to an ImageListener loader, which also receives this cache. Subclasses supply
 * fetchBitmap and may override the size and reset hooks. The LRU budget is a fraction of the
 * screen area in bytes, and resizeCache recomputes it. The static decodeFile and decodeBytes do a
 * two-pass bounded decode that the thumbnail code also uses. refreshPending records whether the
 * loader still has work, and consumeFlag reads that flag once.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.collection.LruCache;
import app.log.LogHelper;
import app.metadata.ImageOrientation;
import app.storage.DisplayUtil;
import lib.exception.LException;
import lib.exception.LFileDecodeException;
import lib.image.bitmap.BitmapUtils;

public abstract class BitmapCache {

    private final LruCache<String, Bitmap> bitmapCache;
    private final float cacheRatio;
    /**
     * Only refreshPending sets this and only consumeFlag clears it, so each pending state is
     * reported once.
     */
    private boolean hasPending = false;
    private final ImageListener loader;

    public BitmapCache(Context context, float ratio) {
        this.cacheRatio = ratio;
        this.loader = new ThumbnailLoader();

        int cacheSize = this.computeCacheSize(context);
        LogHelper.info(this, "cacheSize=" + cacheSize);

        // Because entries are weighed with getByteCount, cacheSize and maxSize are byte budgets,
        // not entry counts.
        this.bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            // size of an entry in bytes
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }

            // removed bitmaps are not recycled
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            }
        };
    }

    /**
     * The budget is screen pixels times 2 bytes (the RGB_565 size the decoders below produce)
     * times the ratio, with a floor of 1024 bytes. For example, 1080x1920 at ratio 0.25 gives
     * 2,073,600 x 2 x 0.25 = 1,036,800 bytes.
     */
    private int computeCacheSize(Context context) {
        float value = cacheRatio;
        int sw = DisplayUtil.getScreenWidth(context);
        int sh = DisplayUtil.getScreenHeight(context);
        return Math.max((int) (sw * sh * 2 * value), 1024);
    }

    /**
     * Recomputes the budget from the current screen size; when the new budget is smaller,
     * LruCache.resize evicts least recently used entries down to it. An unchanged value leaves the
     * cache and the log untouched.
     */
    public void resizeCache(Context context) {
        int oldValue = bitmapCache.maxSize();
        int newValue = this.computeCacheSize(context);
        if (oldValue != newValue) {
            bitmapCache.resize(newValue);
            LogHelper.info(this, "adjustCacheSize: " + oldValue + " -> " + newValue);
        }
    }

    public abstract Bitmap fetchBitmap(String path);

    public void onSizeChanged(int width, int height) {
    }

    public void onReset() {
    }

    /**
     * Returns the flag and clears it in the same call, so a second call returns false until
     * refreshPending sets it again.
     */
    public final boolean consumeFlag() {
        boolean local = this.hasPending;
        this.hasPending = false;
        return local;
    }

    public final void trimIfNeeded() {
        this.trimCache();
    }

    public final void notifyReset() {
        this.onReset();
    }

    /**
     * Evicts every cached bitmap, then sets the flag only when the loader reports pending work.
     */
    public final void refreshPending() {
        // trim existing
        this.trimCache();
        this.hasPending = this.loader.getPendingCount() > 0;
    }

    /**
     * Clears the loader's queued work first, then runs the subclass reset hook, then evicts all
     * bitmaps.
     */
    public final void clearAll() {
        this.loader.clear();

        this.onReset();
        this.trimCache();
    }

    /**
     * Any exception from the LRU is logged and reported as a miss, so load falls back to the
     * asynchronous path.
     */
    private Bitmap getCached(String path) {
        try {
            return bitmapCache.get(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decodes as RGB_565. When both bounds are positive, a bounds-only pass reads the dimensions,
     * and calculateSampleSize picks inSampleSize against the pixel budget maxWidth*maxHeight
     * before the real decode. Non-positive bounds decode at full size. Decode failure, orientation
     * failure or out-of-memory is logged, any partial bitmap is recycled, and null is returned.
     */
    public final static Bitmap decodeFile(String photo, int maxWidth, int maxHeight, int orientation) {
        boolean scaled = (maxWidth > 0 && maxHeight > 0);
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = BitmapUtils.createOptions(Bitmap.Config.RGB_565, false);
            if (scaled) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(photo, options);
                if (options.outWidth >= 0 && options.outHeight >= 0) {
                    options.inSampleSize = BitmapUtils.calculateSampleSize(options.outWidth, options.outHeight, maxWidth * maxHeight);
                    options.inJustDecodeBounds = false;
                } else {
                    throw new LFileDecodeException(photo, photo);
                }
            }
            bitmap = BitmapFactory.decodeFile(photo, options);
            if (bitmap == null) {
                throw new LFileDecodeException(photo, photo);
            }
            // Density 0 marks the bitmap as having no density, so it is not rescaled for screen
            // density when drawn.
            bitmap.setDensity(0);
            Bitmap temp = null;
            if (orientation != 0
                    && ImageOrientation.hasNonDefaultOrientation(orientation)) {
                try {
                    temp = bitmap;
                    // Clearing bitmap before the call keeps the outer catch from recycling the
                    // source a second time after finally has already recycled it.
                    bitmap = null;
                    bitmap = BitmapUtils.applyOrientation(temp, orientation);
                } catch (LException e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    temp = BitmapUtils.recycle(temp);
                }
            }
            return bitmap;
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            bitmap = BitmapUtils.recycle(bitmap);
        }
        return null;
    }

    /**
     * Performs the same two-pass bounded decode as decodeFile, but on an in-memory byte array and
     * without orientation handling. Null bytes give null.
     */
    public final static Bitmap decodeBytes(byte[] bytes, int maxWidth, int maxHeight) {
        if (bytes == null) {
            return null;
        }
        boolean scaled = (maxWidth > 0 && maxHeight > 0);
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = BitmapUtils.createOptions(Bitmap.Config.RGB_565, false);
            if (scaled) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (options.outWidth >= 0 && options.outHeight >= 0) {
                    options.inSampleSize = BitmapUtils.calculateSampleSize(options.outWidth, options.outHeight, maxWidth * maxHeight);
                    options.inJustDecodeBounds = false;
                } else {
                    throw new LFileDecodeException(null, null);
                }
            }
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (bitmap == null) {
                throw new LFileDecodeException(null, null);
            }
            bitmap.setDensity(0);
            return bitmap;
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            bitmap = BitmapUtils.recycle(bitmap);
        }
        return null;
    }

    /**
     * A null or empty path cancels any load for the view and clears its image. On a cache hit,
     * cancel is called for this view and the bitmap is shown at once. On a miss, loadAsync
     * receives this cache, the path and the view.
     */
    public final void load(String photo, ImageView c) {
        if (photo == null || photo.isEmpty()) {
            loader.cancel("", c);
            c.setImageBitmap(null);
            return;
        }

        Bitmap bmp = this.getCached(photo);
        if (null == bmp) {
            this.loader.loadAsync(this, photo, c);
        } else {
            loader.cancel(photo, c);
            c.setImageBitmap(bmp);
        }
    }

    public final void loadDrawable(ImageView c, Drawable drawable) {
        loader.cancel("", c);
        c.setImageDrawable(drawable);
    }

    public final void put(String photo, Bitmap bitmap) {
        if (bitmap != null) {
            try {
                bitmapCache.put(photo, bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Evicts all entries regardless of the budget; trimIfNeeded, refreshPending and clearAll all
     * route here.
     */
    public final void trimCache() {
        try {
            bitmapCache.evictAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
