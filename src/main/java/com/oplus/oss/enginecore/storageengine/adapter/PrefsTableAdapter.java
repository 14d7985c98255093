/*
 * Stores preferences in the "prefs" table, one value per category and vKey pair in the vValue
 * column. put converts the value with CursorValues.putAnyValue and writes through
 * TableAdapter.replace, while reads go through TableAdapter.getLong or the chunked getLargeString,
 * both returning the caller's default when no row matches.
 */
package com.oplus.oss.enginecore.storageengine.adapter;

import android.content.ContentValues;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.storageengine.utils.CursorValues;

public class PrefsTableAdapter {
    private static final String TAG = "PrefsTableAdapter";

    /**
     * Returns true even when the table is missing, because delete then just skips; a failed delete
     * throws rather than returning false.
     */
    public static boolean clearTable(int index) {
        DmpLog.info(TAG, "clear table:" + index);
        TableAdapter.delete(index, "prefs", null, null);
        return true;
    }

    /**
     * Read errors are logged inside TableAdapter.getLong and yield defaultValue instead of
     * throwing.
     */
    public static long getLong(int index, String category, String key, long defaultValue) {
        String sql = "SELECT vValue FROM prefs WHERE vKey=? AND category=?";
        String[] arguments = {key, category};
        return TableAdapter.getLong(index, sql, arguments, defaultValue);
    }

    public static String getString(int index, String category, String key, String defaultValue) {
        String condition = "vKey=? AND category=?";
        String[] arguments = {key, category};
        return TableAdapter.getLargeString(index, "prefs", "vValue", condition, arguments, defaultValue);
    }

    /**
     * The where argument is the category value itself, bound to the "category=?" placeholder.
     */
    public static boolean removeByCategory(int index, String where) {
        return removeByColumn(index, "category=?", where);
    }

    /**
     * where is a condition with a single placeholder and whereCont is its value; a null value is
     * refused before any delete.
     */
    public static boolean removeByColumn(int index, String where, String whereCont) {
        if (whereCont == null) {
            DmpLog.error(TAG, "removeByColumn null value");
            return false;
        }

        DmpLog.debug(TAG, "removeByColumn where:" + where + ", value:" + whereCont);
        String[] arguments = {whereCont};
        TableAdapter.delete(index, "prefs", where, arguments);
        return true;
    }

    public static boolean put(int index, String category, String key, Object value) {
        if (null != category && null != key) {
            ContentValues addedValues = new ContentValues();
            addedValues.put("category", category);
            addedValues.put("vKey", key);
            // If putAnyValue rejects the value, the method returns false and nothing is written.
            if (!CursorValues.putAnyValue(addedValues, "vValue", value)) {
                return false;
            }
            return TableAdapter.replace(index, "prefs", addedValues);
        } else {
            DmpLog.error(TAG, "put null category[" + category + "] or key[" + key + "]");
            return false;
        }
    }
}
