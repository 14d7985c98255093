/*
 * Stores option values as shared database values under the "OPT_" namespace and controls
 * transactions on the writable connection of BuriedDatabaseHelper. A read or write that throws
 * DatabaseReadWriteException is counted by recordBuriedEvent, which deletes the buried database
 * once failures pile up within a day. A failed read then falls back to the caller's default.
 */
package com.oplus.oss.enginecore.storageengine.prefs;

import android.database.sqlite.SQLiteDatabase;

import com.oplus.oss.common.exception.DatabaseReadWriteException;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.DmpSettings;
import com.oplus.oss.enginecore.storageengine.BuriedDatabaseHelper;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;

public class OptionPrefs {

    public final void beginTransaction() {
        BuriedDatabaseHelper.getInstance().getWritableDatabase().beginTransactionNonExclusive();
    }

    public final void setTransactionSuccessful() {
        BuriedDatabaseHelper.getInstance().getWritableDatabase().setTransactionSuccessful();
    }

    public final void endTransaction() {
        SQLiteDatabase db = BuriedDatabaseHelper.getInstance().getWritableDatabase();
        // Only ends a transaction that is open on this connection; otherwise it logs and returns.
        if (db != null && db.inTransaction()) {
            db.endTransaction();
        } else {
            DmpLog.error("BuriedPrefs", "endTransaction fail: not in a transaction.");
        }
    }

    public void putInt(String key, int value) {
        // The boolean result of putValue is dropped, so a failed write is silent to callers.
        putValue(key, value);
    }

    public void putLong(String key, long value) {
        putValue(key, value);
    }

    public final boolean putValue(String key, Object value) {
        try {
            return DatabaseManager.getInstance().setSharedValue("OPT_", key, value);
        } catch (DatabaseReadWriteException e) {
            // A failure counts toward the daily limit and is reported as false rather than thrown.
            recordBuriedEvent();
            return false;
        }
    }

    public final int getInt(String key, int defaultValue) {
        int count = defaultValue;
        try {
            // The stored long is narrowed to int by a cast.
            count = (int) DatabaseManager.getInstance().getSharedLong("OPT_", key, defaultValue);
        } catch (DatabaseReadWriteException e) {
            recordBuriedEvent();
        }
        return count;
    }

    public final long getLong(String key, int defaultValue) {
        long count = defaultValue;
        try {
            count = DatabaseManager.getInstance().getSharedLong("OPT_", key, defaultValue);
        } catch (DatabaseReadWriteException e) {
            recordBuriedEvent();
        }
        return count;
    }

    /**
     * 统计一天内的读写失败次数，超过5次时删除埋点数据库
     */
    public final void recordBuriedEvent() {
        String keyCount = "BuriedPrefs" + "_count";
        String keyTime = "BuriedPrefs" + "_time";
        int count = 0;
        long lastTime = DmpSettings.getLong(keyTime, 0);
        long currentTime = System.currentTimeMillis() / 1000;
        // The window is fixed, not sliding: its start is reset only after more than 86400 seconds,
        // and then the count restarts from 0.
        if (currentTime - lastTime > (24 * 60 * 60)) {
            DmpSettings.setLong(keyTime, currentTime);
        } else {
            count = DmpSettings.getInt(keyCount, 0);
        }

        // Trace within one window: failures one to six store counts 1 to 6; the seventh reads 6,
        // deletes the database and stores -1 + 1 = 0.
        if (count > 5) {
            DatabaseManager.getInstance().deleteBuriedDatabase();
            count = -1;
        }

        count += 1;
        DmpSettings.setInt(keyCount, count);
    }
}
