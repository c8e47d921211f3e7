/*
 * Keeps recent editing sessions on disk as groups of three files per id in the app's "recent" dir
 * and hands them out as PhotoItem rows. startSession writes the info file that makes an id exist
 * and prunes the oldest ids. updateSession copies in the current bitmap and records its size, and
 * loadRecent, getSessionPath and getSessionInfo read sessions back. Ids are millisecond
 * timestamps, so sorting them numerically puts the newest first, which both listing and pruning
 * rely on. One shared instance serves all callers, and every public instance method is
 * synchronized on it, so file updates from different threads do not interleave.
 */
package core.editor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import app.storage.StorageUtils;
import lib.exception.LException;

/**
 * Recent editing sessions. Each session is a set of files in the app dir "recent": "<id>-b" holds
 * the current bitmap in the history store format (written from BitmapHistory's store listener),
 * "<id>-t" the thumbnail made by app.editor.ThumbnailCache and "<id>-i" the session's info.
 * A session reopens as recent://com.iudesk.android.photo.editor/<id>.
 */
public class PhotoRegistry {
    public static final String AUTHORITY = "com.iudesk.android.photo.editor";
    /**
     * Created eagerly; getInstance always returns this one object.
     */
    private static final PhotoRegistry instance = new PhotoRegistry();

    /**
     * Activities added by register, each at most once.
     */
    private final ArrayList<Activity> activities = new ArrayList<>();
    /**
     * How many sessions startSession keeps; 0 turns recent sessions off, and setRecentMax clamps
     * negative values to 0.
     */
    private int recentMax = 10;

    /**
     * A listing row built by loadRecent: path is the session's base path without the "-b", "-t" or
     * "-i" suffix, date is the bitmap file's modification time formatted for display, and size,
     * width and height come from the info file, 0 when absent or unreadable.
     */
    public static class PhotoItem {
        public Uri uri;
        public String path;
        public String name;
        public String date;
        public long size;
        public int width;
        public int height;
    }

    public static PhotoRegistry getInstance() {
        return instance;
    }

    public synchronized void register(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public synchronized void unregister(Activity activity) {
        activities.remove(activity);
    }

    public synchronized void setRecentMax(int max) {
        recentMax = Math.max(0, max);
    }

    public synchronized int getRecentMax() {
        return recentMax;
    }

    /**
     * Newest first. Sessions whose bitmap file is missing are left out.
     */
    public synchronized ArrayList<PhotoItem> loadRecent(Context context) {
        final ArrayList<PhotoItem> items = new ArrayList<>();
        final File dir = getDir(context);
        if (dir == null) {
            return items;
        }
        // Medium date with short time, in the default locale.
        final DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        // listIds returns the newest first, so the result keeps that order.
        for (String id : listIds(dir)) {
            final File bitmapFile = new File(dir, id + "-b");
            // An info file without a bitmap, from a session started but never stored, is skipped.
            if (!bitmapFile.exists()) {
                continue;
            }
            final Properties p = readInfo(dir, id);
            final PhotoItem item = new PhotoItem();
            item.uri = createUri(id);
            item.path = new File(dir, id).getAbsolutePath();
            // Without a stored name the id itself is shown.
            item.name = p.getProperty("name", id);
            item.size = parseLong(p.getProperty("size"), 0);
            item.width = (int) parseLong(p.getProperty("width"), 0);
            item.height = (int) parseLong(p.getProperty("height"), 0);
            item.date = format.format(new Date(bitmapFile.lastModified()));
            items.add(item);
        }
        return items;
    }

    public synchronized void clearAll(Context context) {
        final File dir = getDir(context);
        if (dir == null) {
            return;
        }
        final File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Names starting with a dot are kept; every other file in the dir, session file or
                // not, is deleted.
                if (!f.getName().startsWith(".")) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Starts a recent entry for a newly opened image and drops the oldest beyond the maximum.
     * Returns the new id, or null when recent sessions are off (maximum 0) or the dir fails.
     */
    public synchronized String startSession(Context context, String name, Uri source) {
        final File dir = getDir(context);
        if (dir == null || recentMax <= 0) {
            return null;
        }
        // The id is the current time in milliseconds; if an info file with that id already exists
        // it is bumped by one until free, so two sessions started in the same millisecond get ids
        // such as 1000 and 1001.
        String id = Long.toString(System.currentTimeMillis());
        while (new File(dir, id + "-i").exists()) {
            id = Long.toString(Long.parseLong(id) + 1);
        }
        final Properties p = new Properties();
        p.setProperty("name", name != null ? name : "");
        if (source != null) {
            p.setProperty("uri", source.toString());
        }
        // Writing the info file is what makes the id appear in listIds, so the new session counts
        // in the pruning below.
        writeInfo(dir, id, p);
        // ids is newest first and includes the new id, so indices from recentMax on are the
        // oldest: with a maximum of 10 and 12 ids, the last two sessions are deleted.
        final ArrayList<String> ids = listIds(dir);
        for (int i = recentMax; i < ids.size(); i++) {
            delete(dir, ids.get(i));
        }
        return id;
    }

    /**
     * Copies a history store file in as the session's current bitmap; the old thumbnail is
     * dropped so it is made again from the new bitmap.
     */
    public synchronized void updateSession(Context context, String id, String storeFilePath, int width, int height, boolean alpha) {
        final File dir = getDir(context);
        // Only a session whose info file still exists is updated, so a session already pruned by
        // startSession is not brought back.
        if (dir == null || id == null || !new File(dir, id + "-i").exists()) {
            return;
        }
        final File out = new File(dir, id + "-b");
        // Copies the store file in 64 KiB chunks; on any failure the method returns before the
        // thumbnail or the info are touched.
        try (InputStream in = new FileInputStream(storeFilePath); OutputStream os = new FileOutputStream(out)) {
            final byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        new File(dir, id + "-t").delete();
        final Properties p = readInfo(dir, id);
        p.setProperty("width", Integer.toString(width));
        p.setProperty("height", Integer.toString(height));
        p.setProperty("alpha", Boolean.toString(alpha));
        // size is the byte length of the copied store file, not of an exported image.
        p.setProperty("size", Long.toString(out.length()));
        writeInfo(dir, id, p);
    }

    /**
     * Base path of a session ("-b" etc. are appended), or null when it is gone.
     */
    public synchronized String getSessionPath(Context context, String id) {
        final File dir = getDir(context);
        // A session counts as present only while its bitmap file exists.
        if (dir == null || id == null || !new File(dir, id + "-b").exists()) {
            return null;
        }
        return new File(dir, id).getAbsolutePath();
    }

    public synchronized Properties getSessionInfo(Context context, String id) {
        final File dir = getDir(context);
        // A missing dir or info file gives an empty Properties, so callers' getProperty defaults
        // apply.
        return dir == null ? new Properties() : readInfo(dir, id);
    }

    public static Uri createUri(String id) {
        return new Uri.Builder().scheme("recent").authority(AUTHORITY).appendPath(id).build();
    }

    private static File getDir(Context context) {
        try {
            // StorageUtils resolves the path; mkdirs creates the dir when it does not exist yet.
            final File dir = new File(StorageUtils.getAppDirPath(context, "recent", null));
            dir.mkdirs();
            return dir;
        } catch (LException e) {
            e.printStackTrace();
            // null makes each caller return an empty result or do nothing.
            return null;
        }
    }

    private static ArrayList<String> listIds(File dir) {
        final ArrayList<String> ids = new ArrayList<>();
        final String[] names = dir.list();
        if (names != null) {
            for (String n : names) {
                // Only "-i" files define ids; the two-character suffix is cut off to get the id.
                if (n.endsWith("-i")) {
                    ids.add(n.substring(0, n.length() - 2));
                }
            }
        }
        final String[] sorted = ids.toArray(new String[0]);
        // Sorted by numeric value, largest first, so the newest session leads; a name that is not
        // a number parses as 0 and sorts last.
        Arrays.sort(sorted, (a, b) -> Long.compare(parseLong(b, 0), parseLong(a, 0)));
        return new ArrayList<>(Arrays.asList(sorted));
    }

    /**
     * Removes all three files of a session; File.delete just returns false for any that are
     * missing.
     */
    private static void delete(File dir, String id) {
        new File(dir, id + "-b").delete();
        new File(dir, id + "-t").delete();
        new File(dir, id + "-i").delete();
    }

    /**
     * Loads the info file as Java properties; any failure is swallowed and the Properties loaded
     * so far, often empty, is returned.
     */
    private static Properties readInfo(File dir, String id) {
        final Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, id + "-i"))) {
            p.load(in);
        } catch (Exception ignored) {
        }
        return p;
    }

    /**
     * Overwrites the whole info file, which is why updateSession reads, changes and writes back
     * all keys.
     */
    private static void writeInfo(File dir, String id, Properties p) {
        try (OutputStream out = new FileOutputStream(new File(dir, id + "-i"))) {
            p.store(out, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or non-numeric text gives def.
     */
    private static long parseLong(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
