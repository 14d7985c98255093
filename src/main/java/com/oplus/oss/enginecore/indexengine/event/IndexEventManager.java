/*
 * Stores index events in a local SQLite database with an internal and an external table, and keeps
 * that database in shape. One shared instance is built lazily. Building it creates the database
 * helper and queues checkDatabase on a background executor, which records the OS and app version
 * and trims old rows. addEvent routes each event to the table for its type; an internal event with
 * a work id replaces the existing row for that id. After more than three failed checks in a row,
 * the database file is deleted and the helper is rebuilt.
 */
package com.oplus.oss.enginecore.indexengine.event;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.exception.DatabaseReadWriteException;
import com.oplus.oss.common.thread.BackgroundExecutor;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.DmpSettings;
import com.oplus.oss.common.utils.ParcelUtils;
import com.oplus.oss.common.utils.TimeUtils;
import com.oplus.oss.common.utils.VersionManager;

/**
 * Index 事件管理
 */
public class IndexEventManager {

    private static final String TAG = "IndexEventManager";
    /**
     * Volatile, so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    public static volatile IndexEventManager instance;
    public IndexEventDbHelper database;

    public IndexEventManager() {
        database = new IndexEventDbHelper();
        // The check runs off the calling thread. Because checkDatabase and addEvent both
        // synchronize on this instance, an early addEvent waits for a running check to finish.
        BackgroundExecutor.execute(this::checkDatabase);
    }

    public static IndexEventManager getInstance() {
        // double checked locking
        if (instance == null) {
            synchronized (IndexEventManager.class) {
                if (instance == null) {
                    instance = new IndexEventManager();
                }
            }
        }
        return instance;
    }

    /**
     * An event that is neither internal nor external is only logged and never stored.
     */
    public synchronized void addEvent(IndexEvent event) {
        DmpLog.info(TAG, "addEvent:" + event);
        if (event instanceof InternalIndexEvent) {
            InternalIndexEvent internalEvent = (InternalIndexEvent) event;
            insertInternalEvent(internalEvent);
        } else if (event instanceof ExternalIndexEvent) {
            ExternalIndexEvent externalEvent = (ExternalIndexEvent) event;
            insertExternalEvent(externalEvent);
        } else {
            DmpLog.error(TAG, "addEvent unsupported:" + event);
        }
    }

    public final void insertExternalEvent(ExternalIndexEvent event) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = event.toContentValues();
        db.insert("external", null, values);
    }

    public final void insertInternalEvent(InternalIndexEvent event) {
        long numRows = 0;
        String workId = event.getWorkId();

        ContentValues values = event.toContentValues();
        DmpLog.info(TAG, "addInternalEvent:" + values);
        SQLiteDatabase db = database.getWritableDatabase();

        // Update comes first, so a later event with the same work id overwrites the earlier row
        // instead of adding one. toContentValues skips null fields, so only the columns this event
        // set are changed. With no work id, or no row matching it, numRows stays 0 and a new row
        // is inserted.
        if (workId != null) {
            numRows = db.update("internal", values, "workId=?", new String[]{workId});
            DmpLog.info(TAG, "addInternalEvent update:" + numRows);
        }
        if (0 == numRows) {
            DmpLog.info(TAG, "addInternalEvent insert:" + db.insert("internal", null, values));
        }
    }

    private static final String EXCEPTION_KEY = "IndexEventManager-exception-count"; // 数据库异常 Key

    /**
     * 检查数据库，主要包括：
     * 1. checkVersion  版本检查
     * 2. trimOldRecords 删除过期及超量的事件
     * <p>
     * 出现异常时累加异常计数，如果大于 3，就删除数据库文件
     */
    public final synchronized void checkDatabase() {
        try {
            checkVersion();
            trimOldRecords();
            // A pass with no exception resets the persisted failure count, so only consecutive
            // failures lead to deletion.
            DmpSettings.setInt(EXCEPTION_KEY, 0);
        } catch (Exception e) {
            DmpLog.errorWithThrowable(TAG, "check error", e);
            int count = DmpSettings.getInt(EXCEPTION_KEY, 0);
            count += 1;
            // The count is kept in DmpSettings, so it survives restarts. For example, the fourth
            // failure in a row brings it to 4 and deletes the file. A successful delete resets it
            // to 0 with a fresh helper. A failed delete leaves it growing, so deletion is tried
            // again on every later failure.
            if (count > 3) {
                boolean success = IndexEventDbHelper.deleteDatabaseFile(database);
                if (success) {
                    database = new IndexEventDbHelper();
                    count = 0;
                } else {
                    DmpLog.error(TAG, "check, deleteDatabase failed");
                }
            }
            DmpSettings.setInt(EXCEPTION_KEY, count);
            // The failure is reported as an exception event whether or not the file was deleted.
            DatabaseReadWriteException exception = new DatabaseReadWriteException(e, 5064);
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEvent(exception, "check error", "", "", ""));
        }
    }

    /**
     * 过期事件移除
     * - internal/external event: 15 days
     * - 每张表只保留最大 id 之前的 5000 条
     */
    public final void trimOldRecords() {
        final long currentSeconds = TimeUtils.currentTimeSeconds();
        // 15 天
        final long internal = 15L * 24 * 3600;
        final int MAX = 5000;

        // internal table
        int id = queryMaxId("SELECT MAX(id) FROM internal", 0);
        // Rows with an id at or below max minus 5000 are dropped, which keeps the newest 5000 ids.
        // For example, a max id of 12000 gives 7000, keeping ids 7001 to 12000. An empty table
        // gives 0 from queryMaxId, so the bound is -5000 and only the time condition can match.
        id -= MAX;
        long time = currentSeconds - internal;
        String[] args = new String[]{String.valueOf(time), String.valueOf(id)};
        SQLiteDatabase db = database.getWritableDatabase();
        int numRows = db.delete("internal", "eventTime<? OR id<=?", args);
        DmpLog.info(TAG, "checkData delete internal:" + numRows + ", id:" + id + ", time:" + time);

        // external table
        id = queryMaxId("SELECT MAX(id) FROM external", 0);
        id -= MAX;
        // The external table keeps the same cutoff in args[0] but compares it against its own time
        // column; only the id bound is replaced.
        args[1] = String.valueOf(id);
        numRows = db.delete("external", "time<? OR id<=?", args);
        DmpLog.info(TAG, "checkData delete external:" + numRows + ", id:" + id);
    }

    /**
     * 版本检查
     */
    public final void checkVersion() {
        final String os = VersionManager.getOplusVersionRelease();
        final String app = VersionManager.getAppVersionName();

        SQLiteDatabase db = database.getWritableDatabase();

        String newOs;
        String newApp;
        // Only the newest version row, the one with the highest id, is read.
        try (Cursor cursor = db.query("version", new String[]{"osVersion", "appVersion"}, null, null, null, null, "id DESC", "1");) {
            // With no stored row, both stored versions are compared as empty strings.
            if (cursor == null || !cursor.moveToNext()) {
                DmpLog.error(TAG, "checkVersion cursor:" + cursor);
                newOs = "";
                newApp = "";
            } else {
                newOs = cursor.getString(0);
                newApp = cursor.getString(1);
            }
        }

        // A new row is appended, never updated, whenever either version differs from the newest
        // stored one. This keeps a history of version changes with the time each was first seen.
        // Any exception here propagates to checkDatabase.
        if (!newOs.equals(os) || !newApp.equals(app)) {
            DmpLog.info(TAG, "checkVersion os:" + newOs + "->" + os + ", app:" + newApp + "->" + app);
            ContentValues values = new ContentValues();
            values.put("osVersion", os);
            values.put("appVersion", app);
            values.put("time", TimeUtils.currentTimeSeconds());
            if (-1 == db.insert("version", null, values)) {
                DmpLog.error(TAG, "checkVersion, insert failed, os:" + os + ", app:" + app);
            }
        }
    }

    /**
     * Fills eventDataStr with a readable text form of the parceled Bundle in eventData. It does
     * this for internal rows that have the blob but no text yet, with all updates in one
     * transaction.
     */
    public void convertDatabase() {
        String[] columns = new String[]{"id", "eventData"};
        String[] arguments = new String[1];
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        DmpLog.info(TAG, "convertDatabase start");
        // setTransactionSuccessful is reached only when the loop finishes. An exception or a null
        // cursor therefore makes endTransaction roll back every update of this run.
        db.beginTransaction();

        int count = 0;
        try (Cursor cursor = db.query("internal", columns, "eventData IS NOT NULL AND eventDataStr IS NULL", null, null, null, null);) {
            if (cursor == null) {
                DmpLog.info(TAG, "convertDatabase null cursor");
                return;
            }
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                byte[] data = cursor.getBlob(1);

                Bundle eventData = ParcelUtils.unmarshallParcelable(data, Bundle.CREATOR);
                // A blob that does not unmarshal to a Bundle gets an empty string. That still
                // makes eventDataStr non-null, so the row drops out of the query on later runs.
                String dataStr = "";
                if (eventData != null) {
                    // 触发 Bundle 反序列化
                    eventData.get(TAG);
                    // Without the earlier get, toString on a still-parcelled Bundle does not list
                    // its entries.
                    dataStr = eventData.toString();
                }

                values.put("eventDataStr", dataStr);
                arguments[0] = String.valueOf(id);
                if (1 != db.update("internal", values, "id=?", arguments)) {
                    DmpLog.error(TAG, "convertDatabase update failed, id:" + id);
                }
                // Counts every row visited, including rows whose update failed.
                count++;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            DmpLog.errorWithThrowable(TAG, "convertDatabase error", e);
        } finally {
            db.endTransaction();
        }
        DmpLog.info(TAG, "convertDatabase count:" + count);
    }

    /**
     * Returns the int in the first column of the first row. It returns the given default when
     * there is no row or the value is NULL, which is what MAX over an empty table yields.
     */
    public final int queryMaxId(String sql, int value) {
        try (Cursor cursor = database.getWritableDatabase().rawQuery(sql, null);) {
            if (cursor != null && cursor.moveToNext() && !cursor.isNull(0)) {
                return cursor.getInt(0);
            }
        }
        return value;
    }
}
