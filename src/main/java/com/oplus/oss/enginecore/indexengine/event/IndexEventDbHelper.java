/*
 * Manages a SQLite file for index events with five tables: version, internal and external events,
 * aicache and index_cache. Every schema event, whether create, upgrade or downgrade, drops and
 * rebuilds all five tables, so any version change discards stored rows. If opening the database
 * throws, the file is deleted before the exception is rethrown, so a later open starts from an
 * empty schema through onCreate.
 */
package com.oplus.oss.enginecore.indexengine.event;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;

import java.io.File;

public class IndexEventDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "IndexEvent.db";
    private static final String TAG = "IndexEventDbHelper";

    public IndexEventDbHelper() {
        // Version 2 here decides whether onUpgrade or onDowngrade runs for an existing file, and
        // either path wipes the tables; write-ahead logging lets reads run alongside a write.
        super(ContextUtils.getContext(), DB_NAME, null, 2);
        setWriteAheadLoggingEnabled(true);
        DmpLog.info(TAG, "DbHelper version:2");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DmpLog.info(TAG, "onCreate");
        createTables(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DmpLog.report(TAG, "onDowngrade, " + oldVersion + "->" + newVersion);
        // Rebuilds instead of failing, which the default SQLiteOpenHelper onDowngrade would do.
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DmpLog.info(TAG, "onUpgrade, " + oldVersion + "->" + newVersion);
        createTables(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        try {
            // On any open failure the file path and existence are logged, the file is deleted and
            // the same exception rethrown, so the caller still sees the failure but the next
            // attempt recreates the database.
            return super.getWritableDatabase();
        } catch (Exception e) {
            File databaseFile = ContextUtils.getContext().getDatabasePath(super.getDatabaseName());
            DmpLog.error(TAG, "databases path = " + databaseFile.getPath() + ", exist = " + databaseFile.exists());
            ContextUtils.getContext().deleteDatabase(DB_NAME);
            throw e;
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        try {
            return super.getReadableDatabase();
        } catch (Exception e) {
            File databaseFile = ContextUtils.getContext().getDatabasePath(super.getDatabaseName());
            DmpLog.error(TAG, "databases path = " + databaseFile.getPath() + ", exist = " + databaseFile.exists());
            ContextUtils.getContext().deleteDatabase(DB_NAME);
            throw e;
        }
    }

    // Drops and recreates all tables in one transaction.
    public final void createTables(SQLiteDatabase db) {
        // If any CREATE fails, the transaction ends without being marked successful, so the drops
        // already run are rolled back too.
        db.beginTransactionNonExclusive();
        try {
            createVersionTable(db);
            createInternalTable(db);
            createExternalTable(db);
            createAICacheTable(db);
            createIndexCacheTable(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns false for a null helper. A failing close still deletes the file before the error
     * propagates; otherwise returns whether the context deleted the database.
     */
    public static boolean deleteDatabaseFile(IndexEventDbHelper helper) {
        DmpLog.info(TAG, "deleteDatabase");
        if (helper == null) {
            DmpLog.error(TAG, "deleteDatabase null");
            return false;
        }
        try {
            helper.close();
        } catch (Throwable th) {
            ContextUtils.getContext().deleteDatabase(DB_NAME);
            throw th;
        }
        return ContextUtils.getContext().deleteDatabase(DB_NAME);
    }

    public final void createVersionTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE version(id INTEGER PRIMARY KEY,osVersion TEXT,appVersion TEXT,time INTEGER);";
        DmpLog.info(TAG, "createVersionTable, sql:" + sql);
        db.execSQL("DROP TABLE IF EXISTS version");
        db.execSQL(sql);
    }

    public final void createInternalTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE internal(id INTEGER PRIMARY KEY,event TEXT,eventTime INTEGER,eventData BLOB,eventDataStr TEXT,eventDropReason TEXT,resource TEXT,work TEXT,workId TEXT,workTime INTEGER,cursorSize TEXT,result INTEGER);";
        DmpLog.info(TAG, "createInternalTable, sql:" + sql);
        db.execSQL("DROP TABLE IF EXISTS internal");
        db.execSQL(sql);
    }

    public final void createExternalTable(SQLiteDatabase db) {
        // Each event row gets its id from SQLite when the insert leaves id out.
        String sql = "CREATE TABLE external(id INTEGER PRIMARY KEY,time INTEGER,caller TEXT,resource TEXT,request TEXT,result INTEGER);";
        DmpLog.info(TAG, "createExternalTable, sql:" + sql);
        db.execSQL("DROP TABLE IF EXISTS external");
        db.execSQL(sql);
    }

    public final void createAICacheTable(SQLiteDatabase db) {
        // queryString is the key, so each query string has at most one row; valid is 0 unless set.
        String sql = "CREATE TABLE aicache(queryString TEXT PRIMARY KEY,resource TEXT NOT NULL,docId INTEGER NOT NULL,chunkID TEXT,content TEXT NOT NULL,lastVisit INTEGER NOT NULL,valid INTEGER NOT NULL DEFAULT 0);";
        DmpLog.info(TAG, "createAICacheTable, sql:" + sql);
        db.execSQL("DROP TABLE IF EXISTS aicache");
        db.execSQL(sql);
    }

    public final void createIndexCacheTable(SQLiteDatabase db) {
        // Holds one row per resourceId.
        String sql = "CREATE TABLE index_cache(resourceId INTEGER PRIMARY KEY,clearTimeStamp TEXT NOT NULL,deletedDocNum INTEGER NOT NULL,metaDocNum TEXT NOT NULL);";
        DmpLog.info(TAG, "createIndexCacheTable, sql:" + sql);
        db.execSQL("DROP TABLE IF EXISTS index_cache");
        db.execSQL(sql);
    }
}
