/*
 * Stores thumbnail bytes in a single SQLite table keyed by a unique URI. Each row also holds its
 * byte size, last-checked time, source modified time and source file size. Lookup happens in two
 * steps: getRecord returns the metadata without the blob, and readData then loads DATA by row id,
 * so a caller can check freshness before reading any bytes. evict removes rows with the oldest
 * CHECKED_TIME, which updateCheckedTime refreshes, and totalSize sums SIZE so a caller can decide
 * how much to evict. Each method returns null, 0, -1 or false on the SQL failures it catches
 * instead of passing them on.
 */
package app.image;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.log.LogHelper;

import java.util.Collections;

public class ThumbnailDatabase extends SQLiteOpenHelper {
    private static final String DB_TABLE = "THUMBNAIL";

    /**
     * Raising this runs onUpgrade on existing databases; version 2 added FILE_SIZE.
     */
    private static final int VERSION = 2;

    public ThumbnailDatabase(Context context, String dbName) {
        super(context, dbName, null, VERSION);
    }

    /**
     * Returns the first matching row, and UNIQUE(URI) means there is at most one. DATA is left out
     * so the blob is not read here. Returns null when no row matches or the database cannot be
     * opened.
     */
    public ThumbnailRecord getRecord(String uri) {
        SQLiteDatabase db;
        try {
            db = getReadableDatabase();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = db.query(DB_TABLE,
                    new String[] {
                        "_ID",
                        "URI",
                        "SIZE",
                        "CHECKED_TIME",
                        "MODIFIED_TIME",
                        "FILE_SIZE",
                    }, "URI = ?", new String[] { uri }, null, null, null);
            while (cursor.moveToNext()) {
                ThumbnailRecord record = new ThumbnailRecord();
                record.id = cursor.getLong(0);
                record.uri = cursor.getString(1);
                record.size = cursor.getLong(2);
                record.checkedTime = cursor.getLong(3);
                record.modifiedTime = cursor.getLong(4);
                record.fileSize = cursor.getLong(5);
                return record;
            }
            return null;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public byte[] readData(ThumbnailRecord record) {
        SQLiteDatabase db;
        try {
            db = getReadableDatabase();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
        Cursor cursor = null;
        try {
            // The id comes from a record filled by getRecord; a record built with the six-argument
            // constructor has id -1, and this query then returns no row.
            cursor = db.query(DB_TABLE,
                    new String[] {
                        "DATA",
                    }, "_ID = ?", new String[] { record.id + "" },
                    null, null, null);
            while (cursor.moveToNext()) {
                return cursor.getBlob(0);
            }
            return null;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * No _ID is put, so SQLite assigns one. Because URI is UNIQUE, replace removes any existing
     * row for the same URI before inserting. Returns the new row id, or -1 on failure.
     */
    public long insert(ThumbnailRecord record) {
        SQLiteDatabase db;
        try {
            db = getWritableDatabase();
        } catch (SQLException e) {
            return -1;
        }

        ContentValues cv = new ContentValues();
        cv.put("URI", record.uri);
        cv.put("DATA", record.data);
        cv.put("SIZE", record.size);
        cv.put("CHECKED_TIME", record.checkedTime);
        cv.put("MODIFIED_TIME", record.modifiedTime);
        cv.put("FILE_SIZE", record.fileSize);

        try {
            return db.replace(DB_TABLE, null, cv);
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        } catch (Throwable t) {
            t.printStackTrace();
            return -1;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // _ID is the single INTEGER primary key, so SQLite fills it when an insert omits it.
            // UNIQUE(URI) is what lets insert overwrite a URI's earlier row.
            db.execSQL(
                    "CREATE TABLE " + DB_TABLE + " ("
                  + "_ID           INTEGER NOT NULL,"
                  + "URI           VARCHAR NOT NULL,"
                  + "DATA          BLOB,"
                  + "SIZE          INTEGER NOT NULL,"
                  + "CHECKED_TIME  INTEGER NOT NULL,"
                  + "MODIFIED_TIME INTEGER NOT NULL,"
                  + "FILE_SIZE     INTEGER NOT NULL,"
                  + "PRIMARY KEY(_ID),"
                  + "UNIQUE(URI) )");
            // This index serves evict, which orders rows by CHECKED_TIME.
            db.execSQL(
                    "CREATE INDEX " + DB_TABLE + "_CHECKED_TIME_IDX ON "
                  + DB_TABLE + "(CHECKED_TIME)");
        } catch (SQLException e) {
            // The failure is only logged; later queries on the table then end in their
            // SQLException handlers and return their fallback values.
            LogHelper.error(this, "createTable: couldn't create table: " + e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogHelper.info(this, "onUpgrade: from version "
                + oldVersion + " to " + newVersion);
        // Databases created at version 1 gain FILE_SIZE, set to 0 for existing rows.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE " + DB_TABLE + " ADD COLUMN"
                    + " FILE_SIZE INTEGER NOT NULL DEFAULT 0;");
        }
    }

    /**
     * Deletes up to LIMIT rows, oldest CHECKED_TIME first, stopping once their summed SIZE reaches
     * the amount given as cacheSize. For example, with cacheSize 100 and row sizes 40, 30 and 50,
     * the running value goes 60, 30, -20, so three rows are deleted. Returns the number deleted,
     * or 0 on failure.
     */
    public int evict(long cacheSize) {
        final int LIMIT = 20;

        SQLiteDatabase db;
        try {
            db = getWritableDatabase();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        } catch (Throwable t) {
            t.printStackTrace();
            return 0;
        }

        long[] id = new long[LIMIT];
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = db.query(DB_TABLE, new String[] { "_ID", "SIZE" },
                    null, null, null, null,
                    "CHECKED_TIME ASC", "" + LIMIT);
            while (cursor.moveToNext()) {
                id[count++] = cursor.getLong(0);
                cacheSize -= cursor.getLong(1);
                // The count check keeps writes within the LIMIT slots of id, alongside the query's
                // own row limit.
                if (cacheSize <= 0 || count >= id.length) {
                    break;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (count > 0) {
            String[] idStr = new String[count];
            for (int i = 0; i < idStr.length; i++) {
                idStr[i] = id[i] + "";
            }
            // Builds one placeholder per collected id, for example "_ID IN (?,?,?)" for three,
            // with idStr bound in the same order.
            String where =
                    "_ID IN (" +
                    TextUtils.join(",", Collections.nCopies(count, "?"))
                    + ")";
            try {
                return db.delete(DB_TABLE, where, idStr);
            } catch (SQLException e) {
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    /**
     * Sums SIZE over all rows; returns 0 when the database cannot be opened or the query fails.
     */
    public long totalSize() {
        SQLiteDatabase db;
        try {
            db = getReadableDatabase();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        } catch (Throwable t) {
            t.printStackTrace();
            return 0;
        }
        Cursor c = null;
        try {
            c = db.query(DB_TABLE, new String[] { "SUM(SIZE)" },
                    null, null, null, null, null);
            while (c.moveToNext()) {
                return c.getLong(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return 0;
    }

    /**
     * Marks a record as recently used, so evict reaches it later. Returns true even when no row
     * has that id.
     */
    public boolean updateCheckedTime(ThumbnailRecord record, long checkedTime) {
        SQLiteDatabase db;
        try {
            db = getWritableDatabase();
        } catch (SQLException e) {
            return false;
        }

        ContentValues cv = new ContentValues();
        cv.put("CHECKED_TIME", checkedTime);

        try {
            db.update(DB_TABLE, cv, "_ID = ?", new String[] { record.id + "" });
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Removes one row by id; as with updateCheckedTime, true does not mean a row existed.
     */
    public boolean delete(ThumbnailRecord record) {
        SQLiteDatabase db;
        try {
            db = getWritableDatabase();
        } catch (SQLException e) {
            return false;
        }
        try {
            db.delete(DB_TABLE, "_ID = ?", new String[] { record.id + "" });
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }
}
