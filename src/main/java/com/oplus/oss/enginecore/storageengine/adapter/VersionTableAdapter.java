/*
 * Reads and writes the version record of an engine's database in the version table: getVersion
 * turns the first row into a ResourceInfo, and saveVersion stores an IndexConfig's version name,
 * code and md5 with the current time. Failing queries and writes raise DatabaseReadWriteException.
 */
package com.oplus.oss.enginecore.storageengine.adapter;

import android.content.ContentValues;
import android.database.Cursor;

import com.oplus.oss.common.exception.DatabaseReadWriteException;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.enginecore.base.ResourceInfo;
import com.oplus.oss.enginecore.storageengine.DatabaseHelper;

import net.sqlcipher.database.SQLiteDatabase;

public class VersionTableAdapter {
    public static ResourceInfo getVersion(int engineIndex) {
        String[] columns = {
                "versionName",
                "versionCode",
                "md5",
                "timestamp",
        };

        Cursor cursor = null;

        try {
            cursor = DatabaseHelper.getHelper(engineIndex).getReadableDb().query(
                    "version", columns, null, null, null, null, null);
        } catch (Exception e) {
            throw new DatabaseReadWriteException(e, 5051);
        }

        ResourceInfo info = null;
        // Fields are read in the order of the columns array through index++, so both must change
        // together; with no row the result stays null.
        int index = 0;
        if (null != cursor) {
            if (cursor.moveToNext()) {
                info = new ResourceInfo(
                        engineIndex,
                        cursor.getString(index++),
                        cursor.getInt(index++),
                        cursor.getString(index++),
                        cursor.getLong(index++)
                );
            }
            // Closed by hand here, since this query is not in a try-with-resources block.
            cursor.close();
        }

        return info;
    }

    public static boolean saveVersion(SQLiteDatabase database, IndexConfig config) {
        ContentValues values = new ContentValues();
        values.put("versionName", config.getVersionName());
        values.put("versionCode", config.getVersionCode());
        values.put("md5", config.getMd5());
        // Epoch milliseconds at the moment of saving.
        values.put("timestamp", System.currentTimeMillis());

        long insertedRowID = -1;
        try {
            insertedRowID = database.replaceOrThrow("version", null, values);
        } catch (Exception e) {
            throw new DatabaseReadWriteException(e, 5050);
        }

        // Errors from replaceOrThrow are thrown and wrapped above; a -1 row id maps to false.
        return (-1 != insertedRowID);
    }
}
