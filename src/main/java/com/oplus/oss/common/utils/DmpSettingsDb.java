/*
 * Stores string key–value pairs in SQLite: table "settings" in DmpSettings.db, with column k as
 * the TEXT primary key and v as TEXT. One SQLiteOpenHelper is built lazily with double-checked
 * locking and kept in a volatile static field, and every operation goes through
 * getWritableDatabase(). When a read or write hits a SQLiteException, it logs the error and calls
 * deleteDatabase(), which closes the database, drops the helper and deletes the file, so the next
 * call starts from an empty table. On failure, reads return the caller's default and writes return
 * false.
 */
package com.oplus.oss.common.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DmpSettingsDb {
    /**
     * volatile, so a helper published inside the synchronized block is seen fully built by threads
     * that take the unsynchronized first check; deleteDatabase() sets it back to null to force a
     * new helper.
     */
    public static volatile SQLiteOpenHelper helper = null;
    private static final String TABLE = "settings";
    private static final String DATABASE = "DmpSettings.db";
    private static final int DATABASE_VERSION = 1;
    private static final String NAME = "DmpSettingsDb";

    /**
     * Single-column projections: valueColumns serves getString and keyColumns serves getAllKeys.
     */
    public static final String[] valueColumns = new String[] { "v" };
    public static final String[] keyColumns = new String[] { "k" };
    /**
     * Logs the corrupt database, then delegates to DefaultDatabaseErrorHandler, which deletes the
     * corrupt database files.
     */
    public static final DatabaseErrorHandler errorHandler = new DatabaseErrorHandler() {
        public final DefaultDatabaseErrorHandler defaultHandler = new DefaultDatabaseErrorHandler();

        @Override
        public void onCorruption(SQLiteDatabase dbObj) {
            DmpLog.error(NAME, "onCorruption:" + dbObj);
            defaultHandler.onCorruption(dbObj);
        }
    };

    public static void deleteDatabase() {
        DmpLog.info(NAME, "deleteDatabase");
        // getWritableDatabase() may build the helper and open the file only to close it again; an
        // exception other than SQLiteException still runs the finally block and then propagates.
        try {
            getWritableDatabase().close();
        } catch (SQLiteException e) {
            DmpLog.errorWithThrowable(NAME, "close error:", e);
        } finally {
            // Clearing the helper before deleting the file means the next access builds a new
            // helper, and onCreate creates the table again.
            helper = null;
            if (!ContextUtils.getContext().deleteDatabase(DATABASE)) {
                DmpLog.error(NAME, "deleteDatabase failed");
            }
        }

    }

    public static SQLiteDatabase getWritableDatabase() {
        if (helper == null) {
            synchronized (DmpSettingsDb.class) {
                if (helper == null) {
                    helper = new SQLiteOpenHelper(ContextUtils.getContext(), DATABASE, null,
                        DATABASE_VERSION, errorHandler) {
                        @Override
                        public void onCreate(SQLiteDatabase db) {
                            DmpLog.info(NAME, "onCreate:" + db);
                            String sql = "CREATE TABLE settings("
                                    + "k" + " TEXT PRIMARY KEY, "
                                    + "v" + " TEXT);";
                            DmpLog.info(NAME, "createVersion, sql:" + sql);
                            // The drop lets the CREATE succeed even when a table with this name
                            // already exists.
                            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                            db.execSQL(sql);
                        }

                        @Override
                        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                            DmpLog.info(NAME, "onUpgrade:" + db + ", " + oldVersion
                                    + "->" + newVersion);

                        }
                    };
                }
            }
        }
        // On an open failure, the path and whether the file exists are logged, and then the same
        // exception is rethrown. Callers that catch only SQLiteException let other exception types
        // through.
        try {
            return helper.getWritableDatabase();

        } catch (Exception e) {
            File dbFile = ContextUtils.getContext().getDatabasePath(DATABASE);
            DmpLog.error(NAME, "databases path = " + dbFile.getPath()
                    + ", exist = "+ dbFile.exists());
            throw e;
        }
    }

    public static List<String> getAllKeys() {
        List<String> ans = new ArrayList<>();
        // Grouping by k, the primary key, yields one row per stored key.
        try (Cursor cursor = getWritableDatabase().query(TABLE, keyColumns, null,
                null, "k", null, null)) {
            int columnIndex = cursor.getColumnIndex("k");
            // A result without a k column returns the empty list instead of reading column -1.
            if (columnIndex == -1) {
                return ans;
            }
            while (cursor.moveToNext()) {
                if (!cursor.isNull(columnIndex)) {
                    ans.add(cursor.getString(columnIndex));
                }
            }
        } catch (SQLiteException e) {
            DmpLog.errorWithThrowable(NAME, "getAllKeys error:", e);
            // Partial results are dropped, so a failed read gives an empty list, never a partial
            // one, and the database is wiped.
            ans.clear();
            deleteDatabase();
        }
        return ans;
    }

    public static String getString(String key, String val) {
        try {
            try (Cursor cursor = getWritableDatabase().query(TABLE, valueColumns,
                    "k" + "=?",
                    new String[] { key },
                    null, null, null)) {
                if (cursor != null) {
                    // k is the primary key, so at most one row matches; a stored NULL value falls
                    // through to the caller's default val.
                    if (cursor.moveToNext() && !cursor.isNull(0)) {
                        return cursor.getString(0);
                    }
                }
            }
        } catch (SQLiteException e) {
            DmpLog.errorWithThrowable(NAME, "getString error:", e);
            deleteDatabase();
        }
        return val;
    }

    public static boolean remove(String key) {
        try {
            // The count of deleted rows is ignored, so this returns true even when no row had this
            // key.
            getWritableDatabase().delete(TABLE,
                    "k" + "=?", new String[] { key });
            return true;
        } catch (SQLiteException e) {
            DmpLog.errorWithThrowable(NAME, "remove error:", e);
            deleteDatabase();
        }
        return false;
    }

    public static boolean setString(String key, String value) {
        ContentValues content = new ContentValues();
        content.put("k", key);
        content.put("v", value);
        try {
            // REPLACE inserts the row, or overwrites the row that has the same primary key k; the
            // returned row id is -1 on failure.
            long status = getWritableDatabase().replaceOrThrow(TABLE, null, content);
            return status != -1;
        } catch (SQLiteException e) {
            DmpLog.errorWithThrowable(NAME, "setString error:", e);
            deleteDatabase();
        }
        return false;
    }
}
