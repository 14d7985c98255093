package com.oplus.oss.backup.event;

import android.text.TextUtils;
import android.util.SparseArray;

import com.oplus.oss.backup.BackupDatabaseEntity;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.file.FileUtils;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.storageengine.DatabasePwdHelper;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * The helper class to open database
 */
public class BackupEventDbHelper {

    /**
     * Keeps one helper per resource id. Backup and restore are cached in separate maps, so a
     * restore never reuses a backup helper or its open database.
     */
    private static final String TAG = "BackupEventDbHelper";

    /**
     * Keyed by the id ConfigManager gives for the resource name. Entries stay until
     * clearBackupInstance is called.
     */
    private static final SparseArray<BackupEventDbHelper> BACKUP_INSTANCES = new SparseArray<>();

    private static final SparseArray<BackupEventDbHelper> RESTORE_INSTANCES = new SparseArray<>();

    private final BackupDatabaseEntity mDatabaseEntity;

    private final boolean mIsRestore;

    private final String mResourceDatabaseName;

    private final String mDatabasePath;

    private final String mResourceName;

    private final int mVersion;

    private final int mResID;

    private SQLiteDatabase mWriteSQLiteDatabase;

    /**
     * private construction
     *
     * @param resourceName {@link String} resource value
     * @param version      database version
     */
    private BackupEventDbHelper(int resId, String resourceName, String databasePath,
        String databaseFileName,
        int version,
        BackupDatabaseEntity databaseEntity) {
        mDatabaseEntity = databaseEntity;
        // A non-null entity marks restore mode, which decides where openDatabase takes its
        // passphrase from.
        this.mIsRestore = databaseEntity != null;
        DmpLog.info(TAG,
            "DatabaseHelper res:" + resourceName
                + ", version:" + version);
        mResourceDatabaseName = databaseFileName;
        mDatabasePath = databasePath;
        mResourceName = resourceName;
        mVersion = version;
        mResID = resId;
    }

    /**
     * Clear instance.
     */
    public static void clearBackupInstance() {
        synchronized (BackupEventDbHelper.class) {
            BACKUP_INSTANCES.clear();
        }
    }

    /**
     * Clear restore instance.
     */
    public static void clearRestoreInstance() {
        synchronized (BackupEventDbHelper.class) {
            RESTORE_INSTANCES.clear();
        }
    }

    /**
     * Get instance.
     *
     * @param resourceName The resource name.
     * @param version The version.
     * @param databaseDir the database dir.
     * @return the instance.
     */
    public static BackupEventDbHelper getBackupInstance(String resourceName, int version,
        String databaseDir) {
        int resId = ConfigManager.getInstance().getResourceId(resourceName);
        // Looked up and created under one lock, so two callers racing on the same id end up
        // sharing one instance. Once an id is cached, a later version or databaseDir is ignored
        // until the cache is cleared.
        BackupEventDbHelper instance;
        synchronized (BackupEventDbHelper.class) {
            instance = BACKUP_INSTANCES.get(resId);
            if (instance != null) {
                return instance;
            }
            instance = new BackupEventDbHelper(resId, resourceName, databaseDir,
                getDatabaseFileName(resourceName), version, null);
            BACKUP_INSTANCES.put(resId, instance);
        }
        return instance;
    }

    /**
     * Get database file name.
     *
     * @param resourceName The resource name.
     * @return The database file name.
     */
    public static String getDatabaseFileName(String resourceName) {
        // For example, resource "note" gives "note-mini-search.db". Backup and restore both build
        // the name here, so a file written on one side is found by the same name on the other.
        return resourceName + "-mini-search.db";
    }

    /**
     * Get restore instance.
     *
     * @param databaseEntity The database entity.
     * @return The restore instance.
     */
    public static BackupEventDbHelper getRestoreInstance(BackupDatabaseEntity databaseEntity) {
        int resId = databaseEntity.getResourceID();
        BackupEventDbHelper instance;
        synchronized (BackupEventDbHelper.class) {
            instance = RESTORE_INSTANCES.get(resId);
            if (instance != null) {
                return instance;
            }
            // Restore helpers always read from the backup directory, using the name, version and
            // id carried by the entity.
            instance = new BackupEventDbHelper(resId, databaseEntity.getResource(),
                FileUtils.getBackupDirectory(),
                getDatabaseFileName(databaseEntity.getResource()),
                databaseEntity.getDbVersion(), databaseEntity);
            RESTORE_INSTANCES.put(resId, instance);
        }
        return instance;
    }

    /**
     * An open handle is returned as is, whatever isReadOnly asks for. Only the first open decides
     * the mode.
     */
    private synchronized SQLiteDatabase openDatabase(boolean isReadOnly) {
        SQLiteDatabase database = mWriteSQLiteDatabase;
        if (database != null && database.isOpen()) {
            return mWriteSQLiteDatabase;
        }
        File file = new File(mDatabasePath + File.separator + mResourceDatabaseName);
        // Fails with the path in the message. The open flags carry no create flag, so the file
        // must already exist.
        if (!file.exists()) {
            throw new SQLiteException(file.getPath() + " db file not exist");
        }
        String encryptionKey;
        // Restore uses the restore passphrase when the entity says the database is encrypted, and
        // an empty key otherwise. Backup uses the passphrase of the resource.
        if (mIsRestore && mDatabaseEntity != null) {
            encryptionKey = mDatabaseEntity.isSupportEncryptionDatabase()
                ? DatabasePwdHelper.getInstance().getRestoreDatabasePwd()
                : "";
        } else {
            encryptionKey = DatabasePwdHelper.getInstance().getResourcePassphrase(mResourceName);
        }
        // Logs only whether the key is empty, never the key itself.
        DmpLog.debug(TAG, "databasePwd is empty: " + TextUtils.isEmpty(encryptionKey));
        mWriteSQLiteDatabase = SQLiteDatabase.openDatabase(file.getAbsolutePath(),
            encryptionKey, null, isReadOnly ? SQLiteDatabase.OPEN_READONLY : 0, null, null);
        return mWriteSQLiteDatabase;
    }

    public SQLiteDatabase getWritableDatabase() {
        return openDatabase(false);
    }

}
