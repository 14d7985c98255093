/*
 * Wraps a single SQLite database of one shared-preferences table and turns open failures into
 * recovery steps. A lazily created singleton owns the helper. Its error handler reports corruption
 * by broadcast before throwing. The overridden getters delete the database file after most open
 * failures, so the next call rebuilds it through onCreate. Failures whose message looks like a
 * full disk leave the file in place. Every create, upgrade or downgrade path goes through
 * createSharePrefsTable, which drops and recreates the table.
 */
package com.oplus.oss.enginecore.storageengine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.exception.DatabaseReadWriteException;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.exception.ExceptionReceiver;

import java.io.File;

public class BuriedDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "BuriedDatabaseHelper";

    /**
     * Double-checked singleton; volatile makes sure a thread that sees a non-null value also sees
     * a fully constructed helper.
     */
    public static volatile BuriedDatabaseHelper instance;

    /**
     * Kept separately from SQLiteOpenHelper's own name so the failure paths can pass it to
     * Context.deleteDatabase.
     */
    public final String databaseName;

    private static final String DATABASE_NAME = "buried-mini-search.db";

    private static final int DATABASE_VERSION = 2;

    public BuriedDatabaseHelper(String dbName, int dbVersion) {
        super(ContextUtils.getContext(), dbName, null, dbVersion,
                new DatabaseErrorHandler() {
                    // The platform default handler, which removes the corrupted database files,
                    // runs first; the extra steps below only add reporting.
                    public final DefaultDatabaseErrorHandler defaultHandler =
                            new DefaultDatabaseErrorHandler();

                    @Override
                    public void onCorruption(SQLiteDatabase database) {
                        DmpLog.error(TAG, "onCorruption:" + database);

                        defaultHandler.onCorruption(database);
                        // notify the exception receiver about the corruption
                        Context context = ContextUtils.getContext();
                        // The component is set explicitly, so the broadcast goes only to
                        // ExceptionReceiver inside this app.
                        Intent intent = new Intent("com.oplus.dmp.action.STORAGE");
                        intent.setComponent(new ComponentName(context, ExceptionReceiver.class));
                        intent.putExtra("resource_id", -1);
                        intent.putExtra("status", 1);
                        context.sendBroadcast(intent);
                        // record the corrupted database path
                        BuriedManager.getInstance().addExtraInfo("db:" +
                                database.getPath());
                        // Thrown after the report, so the caller that triggered the corrupt read
                        // or write sees a failure instead of a silently recreated empty database.
                        throw new DatabaseReadWriteException(
                                "database corruption", 5052);
                    }
                });
        this.databaseName = dbName;
        // Write-ahead logging is switched on in the constructor, before any connection is opened,
        // so it applies to the first open.
        setWriteAheadLoggingEnabled(true);
    }

    public static String getDefaultDatabaseName() {
        return DATABASE_NAME;
    }

    public static BuriedDatabaseHelper getInstance() {
        if (instance == null) {
            synchronized (BuriedDatabaseHelper.class) {
                if (instance == null) {
                    // The fixed name and version are used here; other callers may build helpers
                    // for other files through the public constructor.
                    instance = new BuriedDatabaseHelper(DATABASE_NAME, DATABASE_VERSION);
                }

            }
        }
        return instance;
    }

    /**
     * The table is dropped before it is created, so every caller wipes existing rows: an upgrade
     * from version 1 to 2 starts with an empty share_prefs. The transaction makes the drop and the
     * create succeed or fail together.
     */
    public final void createSharePrefsTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.beginTransactionNonExclusive();
        try {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS share_prefs");
            sqLiteDatabase.execSQL(
                    "CREATE TABLE IF NOT EXISTS share_prefs(vKey TEXT PRIMARY KEY, vValue TEXT, category TEXT NOT NULL);");
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Check if the exception is related to disk space issues.
     * Disk space issues should not trigger database deletion as it may be recoverable.
     */
    public final boolean isDiskFullError(String errorMessage) {
        if (errorMessage == null) {
            return false;
        }
        // Plain substring checks on the exception message; a null message (handled above) and any
        // text not listed count as a recoverable-by-delete error.
        return errorMessage.contains("ENOSPC")
                || errorMessage.contains("No space left on device")
                || errorMessage.contains("SQLITE_IOERR_SHMSIZE")
                || errorMessage.contains("SQLITE_CANTOPEN")
                || errorMessage.contains("disk I/O error");
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        try {
            return super.getReadableDatabase();
        } catch (Exception exception) {
            // This local shadows the field and is used only to log where the file is and whether
            // it exists.
            String databaseName = super.getDatabaseName();
            File databaseFile = ContextUtils.getContext().getDatabasePath(databaseName);
            DmpLog.error(TAG,
                    "databases path = " + databaseFile.getPath() +
                            ", exist = " + databaseFile.exists());

            // Check if it's a disk full error - don't delete database for disk space issues
            String errorMessage = exception.getMessage();
            // A disk-space failure rethrows without deleting, so the existing data survives until
            // space is freed and the caller retries.
            if (isDiskFullError(errorMessage)) {
                DmpLog.error(TAG,
                        "Storage space insufficient, keep database for retry: " + errorMessage);
                // Only throw exception, don't delete database
                throw exception;
            }

            // For non-disk-full errors, delete database
            DmpLog.report(TAG,
                    "Delete database due to error, will recreate on next call: " + errorMessage);
            // Deleting the file means the next getReadableDatabase call finds no database and runs
            // onCreate, which builds an empty share_prefs table.
            ContextUtils.getContext().deleteDatabase(this.databaseName);
            // Throw exception to indicate failure
            // If user wants to retry, they need to call this method again,
            // which will recreate the database in onCreate()
            throw exception;
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        try {
            return super.getWritableDatabase();
        } catch (Exception exception) {
            String databaseName = super.getDatabaseName();
            File databaseFile = ContextUtils.getContext().getDatabasePath(databaseName);
            DmpLog.error(TAG,
                    "databases path = " + databaseFile.getPath() +
                            ", exist = " + databaseFile.exists());

            // Check if it's a disk full error - don't delete database for disk space issues
            String errorMessage = exception.getMessage();
            if (isDiskFullError(errorMessage)) {
                DmpLog.error(TAG,
                        "Storage space insufficient, keep database for retry: " + errorMessage);
                // Only throw exception, don't delete database
                throw exception;
            }

            // For non-disk-full errors, delete database
            ContextUtils.getContext().deleteDatabase(this.databaseName);
            // Throw exception to indicate failure
            // If user wants to retry, they need to call this method again,
            // which will recreate the database in onCreate()
            throw exception;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        DmpLog.info(TAG, "onCreate");
        createSharePrefsTable(sqLiteDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DmpLog.report(TAG,
                "onDowngrade, " + oldVersion + "->" + newVersion);
        // A downgrade is handled like an upgrade, by rebuilding the table and dropping its rows,
        // instead of failing the open.
        createSharePrefsTable(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        DmpLog.info(TAG,
                "onUpgrade, " + i + "->" + i1);
        createSharePrefsTable(sqLiteDatabase);
    }
}
