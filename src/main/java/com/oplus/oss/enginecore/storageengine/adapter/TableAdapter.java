/*
 * Holds shared static helpers over the SQLCipher database chosen by index through DatabaseHelper.
 * Write helpers (delete, insertOrUpdate, replace, update) wrap failures in
 * DatabaseReadWriteException, while getLong, columnExists and tableExists log errors and return a
 * fallback value. delete calls tableExists first, and getLargeString reads a text column in
 * fixed-length substr chunks and joins them.
 */
package com.oplus.oss.enginecore.storageengine.adapter;

import android.content.ContentValues;
import android.database.Cursor;

import com.oplus.oss.common.exception.DatabaseReadWriteException;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.storageengine.DatabaseHelper;

import java.security.InvalidParameterException;

import net.sqlcipher.database.SQLiteDatabase;

public class TableAdapter {
    private static final String TAG = "TableAdapter";

    /**
     * A null where deletes every row of the table.
     */
    public static void delete(int index, String tableName, String where, String[] whereArgs) {
        if (!tableExists(index, tableName)) {
            DmpLog.report(TAG, "table: " + tableName + " does not exist, skip delete");
            return;
        }
        DmpLog.debug(TAG, "table: " + tableName + " exists");
        try {
            DatabaseHelper.getHelper(index).openWritable().delete(tableName, where, whereArgs);
        } catch (Exception e) {
            throw new DatabaseReadWriteException(e, 5047);
        }
    }

    /**
     * Reads the column in 341333-character substr chunks; a 700000-character value takes chunks
     * starting at 1, 341334 and 682667, and the last one returns 17334 characters, which ends the
     * loop. defaultValue is returned only when the first chunk finds no row or a NULL column.
     */
    public static String getLargeString(int index, String tableName, String columnName, String selection,
                                        String[] selectionArgs, String defaultValue) {
        StringBuilder builder = null;
        try {
            int startPos = 1;
            // substr(vValue, 1, 341333)
            while (true) {
                String limitedColumn = "substr(" + columnName + ", " + startPos + ", 341333)";
                String value;
                try (Cursor cursor = DatabaseHelper.getHelper(index).openReadable().
                        query(tableName, new String[]{limitedColumn}, selection, selectionArgs, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                        value = cursor.getString(0);
                        if (builder == null) {
                            builder = new StringBuilder(value);
                        } else {
                            builder.append(value);
                        }
                    } else {
                        DmpLog.info(TAG, "getLargeString null");
                        break;
                    }
                }

                startPos += 341333;

                // When the length is an exact multiple of the chunk size, one more query returns
                // an empty string, which is appended and also ends the loop.
                if (value.length() != 341333) {
                    // the chunk is shorter than the limit, so the whole string has been read
                    break;
                }
            }
        } catch (Exception e) {
            throw new DatabaseReadWriteException(e, 5062);
        }

        return null == builder ? defaultValue : builder.toString();
    }

    /**
     * Only the first column of the first row is read; a NULL there keeps defaultValue, and any
     * failure closes the helper and returns defaultValue instead of throwing.
     */
    public static long getLong(int index, String sql, String[] arguments, long defaultValue) {
        long result = defaultValue;
        DatabaseHelper helper = null;
        try {
            helper = DatabaseHelper.getHelper(index);
            try (Cursor cursor = helper.openReadable().rawQuery(sql, arguments)) {
                if (null != cursor && cursor.moveToNext() && !cursor.isNull(0)) {
                    result = cursor.getLong(0);
                }
            }
        } catch (Exception e) {
            if (helper != null) {
                helper.close();
            }
            DmpLog.error(TAG, "getLong error: " + e.getMessage() + " ,errorCode:5048");
        }
        return result;
    }

    /**
     * For example, len 3 gives "?,?,?"; a len of zero or below throws InvalidParameterException.
     */
    public static String buildPlaceholders(int len) {
        if (len < 1) {
            throw new InvalidParameterException("Invalid length:" + len);
        } else {
            StringBuilder sb = new StringBuilder("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * insertWithOnConflict returns -1 when the insert was ignored on a conflict, and only then is
     * the update with where run. The result is true for an insert, or for an update that changed
     * at least one row.
     */
    public static boolean insertOrUpdate(int index, String tableName, ContentValues cv, String where, String[] whereValue) {
        try {
            SQLiteDatabase db = DatabaseHelper.getHelper(index).openWritable();
            if (-1 == db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_IGNORE)) {
                int ret = db.update(tableName, cv, where, whereValue);
                return ret > 0;
            }
            return true;
        } catch (Exception e) {
            throw new DatabaseReadWriteException(e, 5046);
        }
    }

    public static boolean columnExists(int index, String tableName, String columnName) {
        boolean hasColumn = false;
        try {
            Cursor cursor = DatabaseHelper.getHelper(index).openWritable().
                    rawQuery("PRAGMA table_info(" + tableName + ")", null);
            if (cursor == null) {
                DmpLog.debug(TAG, "query columns of " + tableName + " failed");
            } else {
                try {
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        if (name.equalsIgnoreCase(columnName)) {
                            hasColumn = true;
                            break;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            DmpLog.report(TAG, "Error checking column existence: " + e.getMessage());
        }
        return hasColumn;
    }

    /**
     * Any query error is logged and treated as the table not existing.
     */
    public static boolean tableExists(int index, String tableName) {
        boolean result = false;
        try {
            Cursor cursor = DatabaseHelper.getHelper(index).openReadable().rawQuery("SELECT name FROM sqlite_master WHERE type=? AND name=?",
                    new String[]{"table", tableName});
            if (null != cursor) {
                try {
                    result = cursor.getCount() > 0;
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            DmpLog.error(TAG, "check table: " + tableName + " do not exist, happen error: " + e.getMessage());
        }
        return result;
    }

    public static boolean replace(int index, String tableName, ContentValues values) {
        long result;
        try {
            SQLiteDatabase db = DatabaseHelper.getHelper(index).openWritable();
            // replaceOrThrow throws rather than returning -1 on failure, and that exception is
            // wrapped below.
            result = db.replaceOrThrow(tableName, null, values);
        } catch (Exception e) {
            throw new DatabaseReadWriteException(e, 5045);
        }

        // -1 means failed
        return -1 != result;
    }

    /**
     * Returns the number of rows changed, which is zero when where matches nothing.
     */
    public static int update(int index, String tableName, ContentValues values, String where, String[] whereArgs) {
        try {
            SQLiteDatabase db = DatabaseHelper.getHelper(index).openWritable();
            return db.update(tableName, values, where, whereArgs);
        } catch (Exception e) {
            throw new DatabaseReadWriteException(e, 5044);
        }

    }
}
