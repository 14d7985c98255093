/*
 * Reads and writes values in the share_prefs table of the BuriedDatabaseHelper database, addressed
 * by category and vKey with the value in vValue; database exceptions become
 * DatabaseReadWriteException.
 */
package com.oplus.oss.enginecore.storageengine.adapter;

import android.content.ContentValues;
import android.database.Cursor;

import com.oplus.oss.common.exception.DatabaseReadWriteException;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.storageengine.BuriedDatabaseHelper;
import com.oplus.oss.enginecore.storageengine.utils.CursorValues;

public class BuriedPrefsTableAdapter {
    private static final String SQL_GET_LONG = "SELECT vValue FROM share_prefs WHERE vKey=? AND category=?";

    public static long getLongPref(String category, String key, long def) {
        // Order matches the placeholders: vKey first, then category.
        String[] args = {key, category};
        try (Cursor cursor = BuriedDatabaseHelper.getInstance().getReadableDatabase().rawQuery(SQL_GET_LONG, args)) {
            // def comes back unchanged when no row matches or the stored value is SQL NULL.
            if ((null != cursor) && cursor.moveToNext() && (!cursor.isNull(0))) {
                def = cursor.getLong(0);
            }
        } catch (Exception e) {
            throw new DatabaseReadWriteException(e, 5054);
        }

        return def;
    }

    public static boolean putPref(String category, String key, Object value) {
        if ((null == category) || (null == key)) {
            DmpLog.error("BuriedPrefsTableAdapter", "put null category[" + category
                    + "] or key[" + key + "]");
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("category", category);
        values.put("vKey", key);
        // A value putAnyValue cannot store makes the call return false before the database is
        // touched.
        if (!CursorValues.putAnyValue(values, "vValue", value)) {
            return false;
        }

        long insertedRowID;
        try {
            insertedRowID = BuriedDatabaseHelper.getInstance().getWritableDatabase().replaceOrThrow(
                    "share_prefs", null, values);
        } catch (Exception e) {
            throw new DatabaseReadWriteException(e, 5055);
        }

        // replaceOrThrow returns the row id, or -1 on failure, which maps to false.
        return (-1 != insertedRowID);
    }
}
