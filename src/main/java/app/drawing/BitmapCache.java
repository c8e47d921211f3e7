/*
 * Keeps one shared, reference-counted map of decoded bitmaps keyed by URI string, plus filtered
 * variants keyed by that URI with the encoded color matrix and filter appended. loadBitmap decodes
 * a source image once and hands the same Bitmap to later callers. getFilteredBitmap renders a
 * variant from an already loaded source through a BitmapEffect and caches it. Each bitmap handed
 * out should be matched by a releaseBitmap call with the same URI, matrix and filter, so its count
 * can reach zero and the bitmap can be recycled. Every instance method is synchronized on the
 * singleton, so the map and the counts change under one lock.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import app.log.LogHelper;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;

public class BitmapCache {
    private static BitmapCache instance;

    /**
     * Each entry's refCount counts handouts not yet released; an entry leaves the map only when
     * releaseBitmap drops that count to zero, or through releaseAll.
     */
    private HashMap<String, BitmapEntry> entries = new HashMap<>();

    private static class BitmapEntry {
        public Bitmap bitmap;
        /**
         * Starts at 1 because the call that creates an entry also hands its bitmap to a caller.
         */
        public int refCount = 1;

        public BitmapEntry(Bitmap b) {
            this.bitmap = b;
        }
    }

    protected BitmapCache() {
    }

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public synchronized void onTrim() {
    }

    /**
     * Recycles every cached bitmap whatever its refCount, so bitmaps already handed out must not
     * be used after this call.
     */
    public synchronized void releaseAll() {
        for (Map.Entry<String, BitmapEntry> e : entries.entrySet()) {
            BitmapEntry entry = e.getValue();
            entry.bitmap = BitmapUtils.recycle(entry.bitmap);
        }
        entries.clear();
    }

    public synchronized Bitmap loadBitmap(Context context, Uri uri) throws LException {
        if (uri == null) {
            onTrim();
            return null;
        }
        String cacheKey = uri.toString();
        BitmapEntry entry = entries.get(cacheKey);
        if (entry == null) {
            // This budget goes to calculateSampleSize in the callback below, which picks
            // inSampleSize from the source's outWidth and outHeight.
            long memSize = MemoryInfo.getMaxBitmapSize(context);
            Bitmap bitmap = BitmapUtils.decodeUri(context, uri,
                    BitmapUtils.createOptions(Bitmap.Config.ARGB_8888, true),
                    true, true,
                    new BitmapUtils.OptionsCallback() {
                        @Override
                        public void configure(BitmapFactory.Options options, LBitmapCodec.ImageFormat imageFormat) {
                            options.inSampleSize = BitmapUtils.calculateSampleSize(options.outWidth, options.outHeight, memSize);
                            // Clears bounds-only mode so that a decode made with these options
                            // produces pixels and not only outWidth and outHeight.
                            options.inJustDecodeBounds = false;
                        }
                    });
            if (bitmap != null) {
                entry = new BitmapEntry(bitmap);
                entries.put(cacheKey, entry);
                LogHelper.info(this, "allocBitmap: width=" + bitmap.getWidth() + ",height=" + bitmap.getHeight() + ",uri=" + cacheKey);
            } else {
                // A failed decode is not cached, so a later call for the same URI tries the decode
                // again.
                LogHelper.info(this, "allocBitmap: bitmap=null,uri=" + cacheKey);
            }
            onTrim();
            return bitmap;
        } else {
            // A cache hit returns the shared Bitmap and counts as one more handout, which the
            // caller must release like a new one.
            entry.refCount += 1;
            onTrim();
            return entry.bitmap;
        }
    }

    // The key carries the color matrix and filter only when they alter the source image.
    private String buildKey(String uri, ColorMatrix colorMatrix, FilterData filterData) {
        if (colorMatrix == null) {
            return uri;
        }
        boolean noFilter = filterData == null || !filterData.isValid();
        if (colorMatrix.isIdentity() && noFilter) {
            return uri;
        }
        if (noFilter) {
            return uri + "|" + colorMatrix.encode(false);
        }
        return uri + "|" + colorMatrix.encode(false) + "|" + filterData.toSpec();
    }

    /**
     * Only looks up and never decodes: it returns null when the key is absent, and a hit counts as
     * a handout that needs a release.
     */
    public synchronized Bitmap getCachedBitmap(Uri uri, ColorMatrix colorMatrix, FilterData filterData) {
        if (uri == null) {
            onTrim();
            return null;
        }
        String cacheKey = buildKey(uri.toString(), colorMatrix, filterData);
        BitmapEntry entry = entries.get(cacheKey);
        if (entry == null) {
            onTrim();
            return null;
        }
        entry.refCount += 1;
        onTrim();
        return entry.bitmap;
    }

    /**
     * LException from the effect's render (thrown undeclared there) passes through to the caller.
     */
    public synchronized Bitmap getFilteredBitmap(Uri uri, ColorMatrix colorMatrix, FilterData filterData, BitmapEffect bitmapEffect) throws LException {
        if (uri == null) {
            onTrim();
            return null;
        }
        boolean noFilter = filterData == null || !filterData.isValid();
        // An identity matrix with no filter means the plain source, so the lookup uses the source
        // key; colorMatrix must be non-null at this point.
        if (colorMatrix.isIdentity() && noFilter) {
            return getCachedBitmap(uri, null, null);
        }
        String uriStr = uri.toString();
        String cacheKey = buildKey(uriStr, colorMatrix, filterData);
        BitmapEntry entry = entries.get(cacheKey);
        if (entry != null) {
            entry.refCount += 1;
            onTrim();
            return entry.bitmap;
        }
        // The source must already be cached through loadBitmap, because this method never decodes
        // it and returns null when it is absent.
        entry = entries.get(uriStr);
        if (entry == null) {
            return null;
        }
        // The rendered variant is a separate bitmap with its own entry, so releasing it leaves the
        // source's count unchanged.
        Bitmap bitmap = bitmapEffect.render(entry.bitmap, colorMatrix, filterData);
        if (bitmap != null) {
            BitmapEntry newEntry = new BitmapEntry(bitmap);
            entries.put(cacheKey, newEntry);
            LogHelper.info(this, "allocFilterBitmap: width=" + bitmap.getWidth() + ",height=" + bitmap.getHeight() + ",uri=" + cacheKey);
            onTrim();
        }
        return bitmap;
    }

    /**
     * Callers must pass the same matrix and filter they used to get the bitmap, so that buildKey
     * rebuilds the same key. When the bitmap is the one stored under that key, this returns null.
     * Any other bitmap, including one under a missing key or a null URI, is passed to
     * BitmapUtils.recycle, and that result is returned.
     */
    public synchronized Bitmap releaseBitmap(Uri uri, ColorMatrix colorMatrix, FilterData filterData, Bitmap bitmap) {
        if (uri == null) {
            onTrim();
            return BitmapUtils.recycle(bitmap);
        }
        String cacheKey = buildKey(uri.toString(), colorMatrix, filterData);
        BitmapEntry entry = entries.get(cacheKey);
        if (entry == null) {
            onTrim();
            return BitmapUtils.recycle(bitmap);
        }
        // Identity check: a different Bitmap under the same key is not one the cache counts, so it
        // is recycled and the entry is left alone.
        if (entry.bitmap == bitmap) {
            entry.refCount = entry.refCount - 1;
            if (entry.refCount <= 0) {
                entry.bitmap = BitmapUtils.recycle(entry.bitmap);
                entries.remove(cacheKey);
            }
            onTrim();
            return null;
        }
        onTrim();
        return BitmapUtils.recycle(bitmap);
    }
}
