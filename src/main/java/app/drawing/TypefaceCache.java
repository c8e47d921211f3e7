/*
 * Caches Typeface objects loaded from font specs, up to 128 entries in least-recently-used order.
 * Failed loads are cached too, so a bad font file is not reopened on every call.
 */
package app.drawing;

import android.graphics.Typeface;
import android.util.LruCache;

import app.log.LogHelper;

public class TypefaceCache {
    static TypefaceCache instance;
    // Stored in place of fonts that failed to load, so the failure is cached too.
    private static final Typeface DEFAULT_TYPEFACE = Typeface.DEFAULT;

    /**
     * Each entry counts as 1, so 128 is a number of typefaces, not bytes.
     */
    private final LruCache<String, Typeface> cache = new LruCache<String, Typeface>(128) {
        @Override
        protected int sizeOf(String key, Typeface item) {
            return 1;
        }
    };

    protected TypefaceCache() {
    }

    public static synchronized TypefaceCache getInstance() {
        if (instance == null) {
            instance = new TypefaceCache();
        }
        return instance;
    }

    public synchronized void remove(String key) {
        this.cache.remove(key);
    }

    public synchronized void clear() {
        this.cache.evictAll();
        System.gc();
    }

    public synchronized Typeface loadTypeface(String path) {
        if (path == null) {
            return null;
        }
        Typeface typeface = this.cache.get(path);
        if (typeface != null) {
            // A stored DEFAULT_TYPEFACE marks an earlier failure and is reported as null; calling
            // remove or clear lets the path be tried again.
            if (typeface != DEFAULT_TYPEFACE) {
                return typeface;
            }
            return null;
        }
        try {
            String filePath = FontFace.resolvePath(path);
            if (filePath != null) {
                typeface = Typeface.createFromFile(filePath);
            }
        } catch (Throwable e) {
            LogHelper.error(this, "Typeface.createFromFile() error: path=" + path);
            e.printStackTrace();
        }
        // The sentinel goes into the cache, but the real result, possibly null, is returned, so
        // callers never receive the sentinel from a first load either.
        Typeface typeface1 = typeface;
        if (typeface1 == null) {
            typeface1 = DEFAULT_TYPEFACE;
        }
        this.cache.put(path, typeface1);
        return typeface;
    }
}
