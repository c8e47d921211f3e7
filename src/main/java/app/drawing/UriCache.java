/*
 * Process-wide cache that maps image and font sources to files in the app's "embed" directory and
 * rewrites their references when items are saved and loaded. On save, applyFontRefs turns file
 * paths and file URIs into '@' names built from a prefix and a counter, queuing each source in
 * uriNames, and exportUris later streams the queued sources into an archive. On load,
 * extractZipEntries copies archive entries into the cache, keyed by archive URI plus '#' and entry
 * name, and resolveFontRefs maps '@' and '!' references back to local files. Clearing files and
 * clearing the bookkeeping are separate calls.
 */
package app.drawing;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.archive.ArchiveWriter;
import lib.file.Errno;
import lib.file.FileUtils;
import app.log.LogHelper;
import app.storage.StorageUtils;
import lib.exception.LException;
import lib.exception.LFileNotFoundException;

public class UriCache {
    private static UriCache instance = null;
    /**
     * Counter for archive entry names, e.g. "<prefix>0.img" then "<prefix>1.fnt"; shared by images
     * and fonts.
     */
    private int fileIndex = 0;
    /**
     * Pending export queue from source URI to archive entry name, filled by toCacheRef and
     * toFontRef and drained by exportUris; a URI seen again keeps its first name.
     */
    private HashMap<Uri,String> uriNames = new HashMap<>();
    // Caches
    private int cacheIndex = 0;
    /**
     * Maps a source key (a URI string, optionally with '#' and an entry name) to the absolute path
     * of a local file.
     */
    private HashMap<String,String> cachedPaths = new HashMap<>();

    /**
     * A random UUID prefix, so names differ between instances and across resets.
     */
    private String filePrefix;

    protected UriCache() {
        filePrefix = UUID.randomUUID().toString() + "-";
    }

    public static synchronized UriCache getInstance() {
        if (instance == null) {
            instance = new UriCache();
        }
        return instance;
    }

    /**
     * Empties the embed directory; a failure is only logged.
     */
    public synchronized void createEmbedDir(Context context) {
        String embedPath;
        try {
            embedPath = StorageUtils.getAppDirPath(context, "embed", null);
            StorageUtils.clearDirectory(embedPath);
        } catch (LException e) {
            e.printStackTrace();
        }
    }

    public synchronized void deleteCacheFiles() {
        // Deletes every path in the map, which includes any original file a resolve method
        // registered under a '!' reference; the map itself is cleared only by reset.
        for (Map.Entry<String,String> entry : cachedPaths.entrySet()) {
            String path = entry.getValue();
            try {
                FileUtils.delete2(path);
                // Drop any cached typeface loaded from this path
                TypefaceCache.getInstance().remove(path);
            } catch (LException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void clearUriNames() {
        uriNames.clear();
    }

    /**
     * Forgets the cached entries without deleting their files, and restarts both counters under a
     * new prefix so that new names differ from earlier ones.
     */
    public synchronized void reset() {
        cachedPaths.clear();
        cacheIndex = 0;
        filePrefix = UUID.randomUUID().toString() + "-";
        fileIndex = 0;
    }

    /**
     * Has the same effect as clearUriNames.
     */
    public synchronized void clearPendingUris() {
        uriNames.clear();
    }

    /**
     * Adds one warning per queued URI, null on success or the exception text on failure, in
     * HashMap order; the queue is emptied even when some writes failed.
     */
    public synchronized void exportUris(Context context, Date now, ArchiveWriter writer, ArrayList<String> warnings) {
        warnings.clear();
        if (uriNames.size() > 0) {
            for (Map.Entry<Uri,String> entry : uriNames.entrySet()) {
                String err = null;
                try {
                    Uri uri = entry.getKey();
                    writeUriEntry(context, uri, entry.getValue(), now, writer);
                }
                catch (LException e) {
                    err = e.toString();
                    e.printStackTrace();
                }
                warnings.add(err);
            }
            uriNames.clear();
        }
    }

    private String withFragment(String uriStr, String fragment) {
        return (fragment != null && !fragment.isEmpty()) ? uriStr + "#" + fragment : uriStr;
    }

    private String resolveFontPath(Context context, String savedPath, String selfUriStr) {
        String cacheKey = null;
        String displayName = null;
        if (savedPath.startsWith("!")) {
            // Legacy: !/absolute/path|display_name
            String[] parts = savedPath.split("\\|");
            // For the '!' form, an existing absolute file is registered under its own file URI so
            // it resolves to itself; a missing file leaves cacheKey null, which yields "".
            if (parts.length >= 2) {
                String absPath = parts[0].substring(1);
                if (absPath.startsWith("/")) {
                    File file = new File(absPath);
                    if (file.exists()) {
                        cacheKey = withFragment(Uri.fromFile(file).toString(), null);
                        displayName = parts[1];
                        if (this.cachedPaths.get(cacheKey) == null) {
                            this.cachedPaths.put(cacheKey, absPath);
                        }
                    }
                }
            }
        } else if (savedPath.startsWith("@")) {
            // Cache-relative: @filename|display_name
            String[] parts = savedPath.split("\\|");
            if (parts.length >= 2) {
                // The key is the archive URI plus '#' and the entry name, which matches what
                // extractZipEntries recorded; e.g. "@n0.fnt|Sans" looks up selfUriStr + "#n0.fnt".
                cacheKey = withFragment(selfUriStr, parts[0].substring(1));
                displayName = parts[1];
            }
        } else {
            // No '!' or '@' prefix: apply as-is
            return savedPath;
        }
        if (cacheKey == null) {
            return "";
        }
        String cachedPath = this.cachedPaths.get(cacheKey);
        if (cachedPath == null) {
            return "";
        }
        return "!" + cachedPath + "|" + toFontFileName(displayName);
    }

    /**
     * Only file URIs that have a path get a reference; for any other URI the caller stores "".
     */
    private String toCacheRef(Uri uri, long options) {
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null) {
            return "";
        }
        // Option bit 4: keep the absolute uri
        if ((options & 4L) != 0) {
            // With option bit 4 the absolute URI is kept behind '!' and nothing is queued for
            // export.
            return "!" + uri.toString();
        }
        String lPath = this.uriNames.get(uri);
        // The first sighting of a URI assigns the next name and queues it; later calls reuse that
        // name, so an image shared by several items is exported once.
        if (lPath == null) {
            lPath = this.filePrefix + fileIndex++ + ".img";
            this.uriNames.put(uri, lPath);
        }
        return "@" + lPath;
    }

    private String resolveCachedPath(Context context, String payload, String selfUriStr) {
        String cacheKey = null;
        if (payload.startsWith("!")) {
            String peStr = payload.substring(1);
            // Accepts a '!' reference only when it points to an existing .pE_ cache file, which is
            // then registered under its own URI.
            if (peStr.startsWith("file://") && peStr.endsWith(".pE_")) {
                try {
                    Uri peUri = Uri.parse(peStr);
                    String absPath = peUri.getPath();
                    if (new File(absPath).exists()) {
                        cacheKey = withFragment(peStr, null);
                        if (this.cachedPaths.get(cacheKey) == null) {
                            this.cachedPaths.put(cacheKey, absPath);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (payload.startsWith("@")) {
            // Uses the same archive-relative key as the '@' font form.
            cacheKey = withFragment(selfUriStr, payload.substring(1));
        } else if (payload.startsWith("file://") || payload.startsWith("content://")) {
            // Bare file or content URI: cache it if not already cached, then resolve to a local path
            cacheKey = withFragment(payload, null);
            // A bare URI that is not yet cached is copied now; if the copy fails, the error is
            // logged and the lookup below returns "".
            if (this.cachedPaths.get(cacheKey) == null) {
                try {
                    copyUriToCache(context, Uri.parse(payload));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (cacheKey == null) {
            return "";
        }
        String cachedPath = this.cachedPaths.get(cacheKey);
        if (cachedPath == null) {
            return "";
        }
        return Uri.fromFile(new File(cachedPath)).toString();
    }

    private Uri copyUriToCache(Context context, Uri srcUri) throws LException {
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(srcUri);
            return createCacheFile(context, srcUri.toString(), null, is);
        } catch (LException e) {
            e.printStackTrace();
            throw e;
        } catch (Throwable e) {
            e.printStackTrace();
            throw new LException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A safe name starting with '.' has that dot replaced by '_', and an empty result becomes
     * "unknown.ttf".
     */
    private String toFontFileName(String displayName) {
        String name = StorageUtils.getSafeName(displayName.trim());
        if (name.isEmpty()) {
            name = "unknown.ttf";
        } else if (name.startsWith(".")) {
            name = "_" + name.substring(1);
        }
        return name;
    }

    private String toFontRef(String fontPath, long options) {
        String filePath = null;
        String displayName = null;
        if (fontPath.startsWith("!")) {
            // Option bit 4: keep the absolute path
            if ((options & 4L) != 0) {
                return fontPath;
            } else {
                String[] parts = fontPath.split("\\|");
                // A '!' value with no '|' part becomes "".
                if (parts.length < 2) {
                    return "";
                } else {
                    filePath = parts[0].substring(1);
                    displayName = parts[1];
                }
            }
        } else if (fontPath.startsWith("/")) {
            // Absolute path: converted to a cache reference only with option bit 1
            if ((options & 1L) != 0) {
                File file = new File(fontPath);
                displayName = file.getName();
                filePath = file.getPath();
            }
        } else if (fontPath.startsWith("*")) {
            // Local font: converted to a cache reference only with option bit 1
            if ((options & 1L) != 0) {
                // A '*' path goes through FontFace.resolvePath; when that returns null, filePath
                // stays null and the original value is kept.
                String fontRealPath = FontFace.resolvePath(fontPath);
                if (fontRealPath != null) {
                    File file = new File(fontRealPath);
                    displayName = file.getName();
                    filePath = file.getPath();
                }
            }
        }

        if (filePath != null) {
            // File source: import file path
            Uri fUri = Uri.fromFile(new File(filePath));
            String lPath = this.uriNames.get(fUri);
            if (lPath == null) {
                // Queues the file the same way toCacheRef does but with a .fnt suffix, so a font
                // used by several items keeps one name.
                lPath = this.filePrefix + fileIndex++ + ".fnt";
                this.uriNames.put(fUri, lPath);
            }
            return "@" + lPath + "|" + toFontFileName(displayName);
        } else {
            // Keep font path value
            return fontPath;
        }
    }

    // ── createCacheFileFromInputStream ───────────────────────────────────────

    private Uri createCacheFile(Context context, String path, String type, InputStream is) throws LException {
        // Cache file names use cacheIndex, which is separate from the fileIndex used for archive
        // names.
        String lPath = filePrefix + cacheIndex++ + ".pE_";
        String filePath = StorageUtils.getAppDirPath(context, "embed", null) + "/" + lPath;
        long totalBytes = 0;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            byte[] data = new byte[1024];
            int count;
            // Copies in 1 KB chunks until the end of the stream; totalBytes feeds both the log
            // line and the error message.
            while ((count = is.read(data, 0, data.length)) != -1) {
                fos.write(data, 0, count);
                totalBytes += count;
            }
            fos.close();
            // The file is registered only after a complete copy, under path or "path#type".
            cachedPaths.put(withFragment(path, type), filePath);
            return Uri.fromFile(new File(filePath));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Removes the partial file so no incomplete copy stays behind; an error while
                // deleting is only logged.
                FileUtils.delete2(filePath);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            throw new LException(e, "path=" + path + ",totalBytes=" + totalBytes);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Logged on both success and failure.
            LogHelper.info(this, "createCacheFileFromInputStream: path=" + path + ",totalBytes=" + totalBytes);
        }
    }

    // ── extractZipEntries ────────────────────────────────────────────────────

    /**
     * Extract entries from a ZIP stream into the cache.
     *
     * @param context        Context
     * @param uri            Zip file uri
     * @param selfUriName    Name of the single entry to extract, or null
     * @param fontFamilyName When selfUriName is null, name of the entry to skip
     */
    public void extractZipEntries(Context context, Uri uri, String selfUriName, String fontFamilyName) throws LException {
        // With both names null there is nothing to extract.
        if (selfUriName == null && fontFamilyName == null) {
            return;
        }
        InputStream is = null;
        ZipInputStream zis = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            zis = new ZipInputStream(is);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String entryName = ze.getName();
                if (entryName == null) {
                    zis.closeEntry();
                    continue;
                }
                boolean matched;
                // With selfUriName set, only that entry matches; otherwise every entry except
                // fontFamilyName matches.
                if (selfUriName != null) {
                    matched = selfUriName.equals(entryName);
                } else {
                    matched = (fontFamilyName != null && !fontFamilyName.equals(entryName));
                }
                if (matched) {
                    // Skips entries already cached for this archive; createCacheFile reads zis
                    // only up to the end of the current entry.
                    if (this.cachedPaths.get(withFragment(uri.toString(), entryName)) == null) {
                        createCacheFile(context, uri.toString(), entryName, zis);
                        if (selfUriName != null) {
                            // Reading stops once the requested entry has been copied; if it was
                            // already cached, the loop keeps going through later entries.
                            break;
                        }
                    }
                }
                zis.closeEntry();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Every failure, including an LException from createCacheFile, is wrapped in a new
            // LException.
            throw new LException(e);
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ── getCachedUri ─────────────────────────────────────────────────────────

    /**
     * Return the cached file URI for the given source URI.
     * If the URI has not yet been cached (e.g. a content:// URI), it is copied
     * into the embed directory immediately.
     *
     * @param context Context
     * @param srcUri  file:// or content:// URI
     * @return file:// URI of the cached copy, or null if srcUri is null
     */
    public Uri getCachedUri(Context context, Uri srcUri) throws LException {
        if (srcUri == null) {
            return null;
        }
        // This is the same key createCacheFile records for a whole URI with no entry name.
        String key = withFragment(srcUri.toString(), null);
        String cachedPath = this.cachedPaths.get(key);
        if (cachedPath != null) {
            return Uri.fromFile(new File(cachedPath));
        }
        try {
            return copyUriToCache(context, srcUri);
        } catch (LException e) {
            // A missing source becomes LFileNotFoundException, carrying the URI and the path
            // StorageUtils derives from it.
            if (e.matchesCode(Errno.ENOENT)) {
                String path = StorageUtils.getPathFromUri(context, srcUri);
                throw new LFileNotFoundException(srcUri.toString(), path);
            } else {
                throw e;
            }
        }
    }

    // ── writeUriEntry ────────────────────────────────────────────────────────

    private static void writeUriEntry(Context context, Uri uri, String entryName, Date now, ArchiveWriter writer) throws LException {
        // Streams the URI into the archive under entryName with the given time; any failure
        // becomes LException, and the stream is closed on every path.
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            writer.addStream(is, entryName, now, 0);
        } catch (Exception e) {
            throw new LException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ── applyFontRefs ────────────────────────────────────────────────────────

    /**
     * Replace the font path and image uri of the specified object with '@' prefixed cache references.
     *
     * @param item         a PhotoItem instance
     * @param store        a preference store
     * @param options      save option flag
     */
    public synchronized void applyFontRefs(PhotoItem item, PrefStore store, long options) {
        // Text items keep their font in "textFont", which is replaced with its export reference.
        if (item instanceof TextElement || item instanceof TextLayer) {
            String fontPath = store.getString("textFont", null);
            if (fontPath != null && !fontPath.isEmpty()) {
                store.putString("textFont", toFontRef(fontPath, options));
            }
        } else if (item instanceof ImageElement) {
            // Preserve local uri path
            Uri originalUri = store.getUri("uri", null);
            if (originalUri != null) {
                // Replaces the Uri value with its '@' or '!' string, or with "" for a URI that is
                // not a file URI.
                store.putString("uri", toCacheRef(originalUri, options));
            }
        } else if (item instanceof BasicItem) {
            // Other items keep a nested store as a query string in "sourceState"; only text and
            // shape sources have their font rewritten, and other types are left untouched.
            String type = store.getString("sourceType", null);
            String state = store.getString("sourceState", null);
            if (type != null && state != null) {
                PrefStore innerStore = new PrefStore();
                innerStore.parseQueryString(state);
                if ("text".equals(type) || "shape".equals(type)) {
                    String fontPath = innerStore.getString("textFont", null);
                    if (fontPath != null && !fontPath.isEmpty()) {
                        innerStore.putString("textFont", toFontRef(fontPath, options));
                        // The state string is re-serialized only when a font value is present.
                        store.putString("sourceState", innerStore.toQueryString());
                    }
                }
            }
        }
    }

    // ── resolveFontRefs ──────────────────────────────────────────────────────

    /**
     * Restore the '@' prefixed file name to the cached file path.
     *
     * @param context      Context
     * @param item         Object to restore the target font store
     * @param store        Store with the data to be restored
     * @param selfUriName  Uri string of the archive the cached entries came from
     */
    public synchronized void resolveFontRefs(Context context, PhotoItem item, PrefStore store, String selfUriName) {
        // Follows the same item branches and keys as applyFontRefs, so each reference written
        // there is mapped back here. For '@' references, extractZipEntries must already have
        // cached the archive entries, otherwise the value becomes "".
        if (item instanceof TextElement || item instanceof TextLayer) {
            String fontPath = store.getString("textFont", null);
            if (fontPath != null && !fontPath.isEmpty()) {
                store.putString("textFont", resolveFontPath(context, fontPath, selfUriName));
            }
        } else if (item instanceof ImageElement) {
            // Restore local uri path
            String payload = store.getString("uri", null);
            if (payload != null && !payload.isEmpty()) {
                store.putString("uri", resolveCachedPath(context, payload, selfUriName));
            }
        } else if (item instanceof BasicItem) {
            String type = store.getString("sourceType", null);
            String state = store.getString("sourceState", null);
            if (type != null && state != null) {
                PrefStore innerStore = new PrefStore();
                innerStore.parseQueryString(state);
                if ("text".equals(type) || "shape".equals(type)) {
                    String fontPath = innerStore.getString("textFont", null);
                    if (fontPath != null && !fontPath.isEmpty()) {
                        innerStore.putString("textFont", resolveFontPath(context, fontPath, selfUriName));
                        store.putString("sourceState", innerStore.toQueryString());
                    }
                }
            }
        }
    }
}
