/*
 * Singleton that prepares per-resource database copies for a backup plugin. Construction waits for
 * the app to be ready, clears the backup database directory, reads BackupConfig.json from assets
 * and selects resources whose create-column configs answer a count query. preprocess rebuilds that
 * selection, copies each matching database file into the backup directory, then adds any missing
 * configured columns to the copies and totals their size. Each step narrows mBackupResources to
 * the resources it handled, and iterator hands that map to BackupDatabaseIterator. Pause, continue
 * and cancel are forwarded to one shared ProcessManager, which each iterator also receives.
 */
package com.oplus.oss.backup;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.plugin.BackupPlugin;
import com.oplus.oss.backup.BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity;
import com.oplus.oss.backup.event.BackupEventDbHelper;
import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.JsonFileReader;
import com.oplus.oss.common.utils.file.FileUtils;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.storageengine.DatabaseHelper;
import com.oplus.oss.initialization.AppInitializer;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class DatabaseBackup implements IBackup {

    public static final String TAG = "DatabaseBackup";

    /**
     * Shared by this class and every iterator it creates, so pause, continue and cancel reach a
     * running backup.
     */
    private ProcessManager mProcessManager;

    private BackupConfigEntity mBackupConfigEntity;

    /**
     * Reset to 0 by preprocess and increased by each backup copy's length once its columns have
     * been added.
     */
    private long mFileSize; // 备份的数据库文件大小

    /**
     * Resource name to create-column configs; rebuilt by dealWithCreateColumns and narrowed by
     * each preprocess step.
     */
    private Map<String, List<CreateColumnsEntity>> mBackupResources = new HashMap<>();

    /**
     * Construction failures are only logged, leaving the instance with an empty selection and
     * possibly no config.
     */
    private DatabaseBackup() {
        mProcessManager = new ProcessManager();
        try {
            init();
        } catch (Exception e) {
            DmpLog.report(TAG, "init error : " + e);
        }
    }

    /**
     * For each selected resource, reads the live database's version, opens the backup copy through
     * BackupEventDbHelper with that version, and adds each configured dest column that is missing.
     * Resources that hit an SQLiteException are dropped from the selection.
     */
    private void backupDatabaseAddColumn(Context context) {
        if (mBackupResources == null || mBackupResources.isEmpty()) {
            DmpLog.report(TAG, "backupDatabaseAddColumn, mBackupResources is null or is empty");
            return;
        }
        Map<String, List<CreateColumnsEntity>> backupResources = new HashMap<>();
        for (var entry : mBackupResources.entrySet()) {
            String resourceName = entry.getKey();
            DatabaseHelper.miniSearchDbName(resourceName);
            int resourceId = ConfigManager.getInstance().getResourceId(resourceName);
            if (resourceId == -1) {
                DmpLog.report(TAG, "in getBackupDatabaseFileInfo , resourceId is invalid");
                continue;
            }

            String databasePathParent = FileUtils.getDatabasePathParent();
            if (databasePathParent == null || databasePathParent.isEmpty()) {
                DmpLog.report(TAG, "databasePathParent is empty or null , databasePathParent = " + databasePathParent);
                continue;
            }
            var value = entry.getValue();
            SQLiteDatabase db = null;
            try {
                // The live database's version is passed on so the backup helper opens the copy
                // with the same version.
                int oldVersion = DatabaseHelper.getHelper(resourceId).openWritable().getVersion();
                DmpLog.debug(TAG, "in backupDatabaseAddColumn , databasePathParent = " + databasePathParent
                        + ", resourceName = " + resourceName + ", version = " + oldVersion);
                BackupEventDbHelper backupDb = BackupEventDbHelper.getBackupInstance(resourceName, oldVersion, databasePathParent);
                db = backupDb.getWritableDatabase();
                String path = db.getPath();
                DmpLog.debug(TAG, "in backupDatabaseAddColumn , path = " + path);
                for (var createColumnsEntity : value) {
                    String tableName = createColumnsEntity.getTableName();
                    List<CreateColumnsEntity.ColumnEntity> dest = createColumnsEntity.getDest();
                    if (TextUtils.isEmpty(tableName)) {
                        DmpLog.report(TAG, "tableName is null or is empty");
                        continue;
                    }
                    if (dest == null || dest.isEmpty()) {
                        DmpLog.report(TAG, "dest is null or is empty");
                        continue;
                    }
                    for (var column : dest) {
                        String field = column.getField();
                        String sqliteType = column.parserSqliteType();
                        // Column existence is checked on the live readable database, not on the
                        // copy being altered.
                        if (isColumnExists(DatabaseHelper.getHelper(resourceId).openReadable(), tableName, field)) {
                            continue;
                        }

                        // Example: table event, field note and type TEXT produce ALTER TABLE event
                        // ADD COLUMN note TEXT.
                        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + field + " " + sqliteType);
                    }
                }
                // Size is read after the columns are added, and only resources that reach this
                // point count toward mFileSize.
                long length = new File(path).length();
                mFileSize += length;
                backupResources.put(resourceName, value);
            } catch (SQLiteException e) {
                DmpLog.reportWithThrowable(TAG, "add column to backup database error", e);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
        // Contents are replaced in place so the same map object now holds only the resources that
        // succeeded.
        mBackupResources.clear();
        mBackupResources.putAll(backupResources);
    }

    /**
     * Copies every file in databaseList whose name starts with a resource name, for example
     * calendar.db and its -journal file for resource calendar, from the live database's directory
     * into the backup directory. A resource stays selected unless its source is missing or a copy
     * fails with an IOException.
     */
    private void copyBackupDatabase(String[] databaseList) {
        if (mBackupResources == null || mBackupResources.isEmpty()) {
            DmpLog.report(TAG, "copyBackupDatabase is empty");
            return;
        }
        var backupResources = new HashMap<String, List<CreateColumnsEntity>>();
        // a resource whose database cannot be copied is left out of the backup
        resourceLoop:
        for (var entry : mBackupResources.entrySet()) {
            String resourceName = entry.getKey();
            if (resourceName == null || resourceName.isEmpty()) {
                DmpLog.report(TAG, "in copyBackupDatabase , resourceName is null");
                continue;
            }
            int resourceId = ConfigManager.getInstance().getResourceId(resourceName);
            if (resourceId == -1) {
                DmpLog.report(TAG, "in getBackupDatabaseFileInfo , resourceId is invalid");
                continue;
            }
            for (String databaseName : databaseList) {
                if (databaseName == null || databaseName.isEmpty()) {
                    DmpLog.report(TAG, "in copyBackupDatabase , databaseName is null");
                    continue;
                }
                if (!databaseName.startsWith(resourceName)) {
                    continue;
                }
                DmpLog.debug(TAG, "resourceName:" + resourceName + ", databaseName:" + databaseName);

                // The live database is opened only to learn its path; its parent directory is the
                // source for every matching file name.
                SQLiteDatabase db = DatabaseHelper.getHelper(resourceId).openWritable();
                String sourcePath = db.getPath();
                DmpLog.debug(TAG, "sourcePath:" + sourcePath);

                File sourceFile = new File(sourcePath);
                if (!sourceFile.exists()) {
                    DmpLog.report(TAG, "copy database file is null or not exist");
                    // A missing source file drops the whole resource, including files already
                    // copied for it.
                    continue resourceLoop;
                }
                String preSourceFilePath = sourceFile.getParent();

                try {
                    Path targetPath = Paths.get(FileUtils.getDatabasePathParent(), databaseName);
                    Path sourcePathParent = Paths.get(preSourceFilePath, databaseName);

                    Files.copy(sourcePathParent, targetPath, StandardCopyOption.REPLACE_EXISTING);
                } catch (FileAlreadyExistsException e) {
                    DmpLog.reportWithThrowable(TAG, "copy database " + databaseName + " exists and no permission replace", e);
                } catch (IOException e) {
                    DmpLog.reportWithThrowable(TAG, "copy database error", e);
                    // Any other I/O failure drops the resource from the backup.
                    continue resourceLoop;
                }
            }
            // Reached also when no file name matched the prefix, so such a resource stays
            // selected.
            backupResources.put(resourceName, entry.getValue());
        }
        mBackupResources.clear();
        mBackupResources.putAll(backupResources);
    }

    /**
     * Rebuilds the selection from the parsed config. A create-column config is kept when SELECT
     * count() on its table, with its optional condition, returns a non-null row; the count itself
     * is only logged, so a count of 0 still keeps it. A failing query, such as one on a missing
     * table, skips just that config.
     */
    private void dealWithCreateColumns() {
        mBackupResources.clear();

        Map<String, BackupConfigEntity.ResourceConfigEntity> resourceConfigs = mBackupConfigEntity.getResource();
        if (resourceConfigs == null) {
            DmpLog.report(TAG, "resourceConfigs is null");
            return;
        }

        for (var entry : resourceConfigs.entrySet()) {
            String resourceName = entry.getKey();

            int resourceId = ConfigManager.getInstance().getResourceId(resourceName);
            if (-1 == resourceId) {
                DmpLog.report(TAG, "resourceId is invalid, resourceName = " + resourceName);
                continue;
            }
            List<CreateColumnsEntity> createColumns = entry.getValue().getCreateColumns();
            if (createColumns == null) {
                DmpLog.report(TAG, "createColumns is null");
                continue;
            }
            try {
                SQLiteDatabase readableDatabase = DatabaseHelper.getHelper(resourceId).openWritable();
                for (var createColumnsEntity : createColumns) {
                    String tableName = createColumnsEntity.getTableName();
                    String condition = createColumnsEntity.getCondition();
                    // 查询满足条件的条数数量
                    String countSql = "SELECT count() FROM " + tableName +
                            (TextUtils.isEmpty(condition) ? "" : " where " + condition);
                    try (Cursor cursor = readableDatabase.rawQuery(countSql, null)) {
                        if (cursor != null) {
                            if (cursor.moveToNext() && !cursor.isNull(0)) {
                                var count = cursor.getInt(0);
                                DmpLog.debug(TAG, "countSql result : resourceName = " + resourceName + " , countSql = " + countSql + " , count " + count);
                                mBackupResources.computeIfAbsent(resourceName, k -> new ArrayList<>()).add(createColumnsEntity);
                            }
                        }
                    } catch (Exception e) {
                        DmpLog.report(TAG, "countSql is invalid, resourceName = " + resourceName + " , e = " + e);
                    }
                }
            } catch (Exception e) {
                DmpLog.report(TAG, "get database error, resourceName = " + resourceName + " , e = " + e);
            }
        }
    }

    /**
     * Opens each selected resource's backup copy, deletes metainfo rows whose valid column is 0,
     * and keeps only the resources where that succeeded, following the same narrowing pattern as
     * the other steps.
     */
    private void deleteInvalidMetaInfo(Context context) {
        if (mBackupResources == null || mBackupResources.isEmpty()) {
            DmpLog.report(TAG, "backupDatabaseAddColumn, mBackupResources is null or is empty");
            return;
        }
        Map<String, List<CreateColumnsEntity>> backupResources = new HashMap<>();
        for (var entry : mBackupResources.entrySet()) {
            String resourceName = entry.getKey();
            int resourceId = ConfigManager.getInstance().getResourceId(resourceName);
            if (resourceId == -1) {
                DmpLog.report(TAG, "in getBackupDatabaseFileInfo , resourceId is invalid");
                continue;
            }
            String databasePathParent = FileUtils.getDatabasePathParent();
            if (databasePathParent == null || databasePathParent.isEmpty()) {
                DmpLog.report(TAG, "databasePathParent is empty or null , databasePathParent = " + databasePathParent);
                continue;
            }
            var value = entry.getValue();
            try {
                int oldVersion = DatabaseHelper.getHelper(resourceId).openWritable().getVersion();
                DmpLog.debug(TAG, "in backupDatabaseAddColumn , databasePathParent = " + databasePathParent
                        + ", resourceName = " + resourceName + ", version = " + oldVersion);
                BackupEventDbHelper backupDb = BackupEventDbHelper.getBackupInstance(resourceName, oldVersion, databasePathParent);
                SQLiteDatabase db = backupDb.getWritableDatabase();
                DmpLog.debug(TAG, "in backupDatabaseAddColumn , path = " + db.getPath());
                db.execSQL("DELETE FROM metainfo WHERE valid = 0");
                db.close();
                backupResources.put(resourceName, value);
            } catch (SQLiteException e) {
                DmpLog.reportWithThrowable(TAG, "add column to backup database error", e);
            }
        }
        mBackupResources.clear();
        mBackupResources.putAll(backupResources);
    }

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance.
     */
    private static volatile DatabaseBackup sInstance;

    /**
     * The first call builds the instance, which blocks until the app reports ready and reads the
     * config from assets.
     */
    public static DatabaseBackup getInstance() {
        if (null == sInstance) {
            synchronized (DatabaseBackup.class) {
                if (null == sInstance) {
                    sInstance = new DatabaseBackup();
                }
            }
        }
        return sInstance;
    }

    /**
     * Runs in this order: wait for app readiness, drop cached backup helpers, delete the backup
     * database directory, then parse and check the config. Any early return leaves
     * mBackupResources empty.
     */
    private void init() {
        mBackupResources.clear();
        AppInitializer.getInstance().waitForAppReady();
        BackupEventDbHelper.clearBackupInstance();
        String databasePathParent = FileUtils.getDatabasePathParent();
        if (databasePathParent != null) {
            File databasePath = new File(databasePathParent);
            FileUtils.deleteRecursively(databasePath);
        }
        var fileContent = JsonFileReader.readAssetFile(Constants.BACKUP_CONFIG_FILE);
        if (fileContent == null || fileContent.isEmpty()) {
            DmpLog.report(TAG, "fileContent is null or empty");
            return;
        }
        mBackupConfigEntity = GsonHelper.fromJson(fileContent, BackupConfigEntity.class);
        if (mBackupConfigEntity == null) {
            DmpLog.report(TAG, "mBackupConfigEntity is null");
            return;
        }
        // A config that fails check stays stored, but preprocess checks it again and skips
        // rebuilding the selection.
        if (!mBackupConfigEntity.check()) {
            DmpLog.report(TAG, "BackupConfig.json is invalid, config file = " + fileContent);
            return;
        }
        dealWithCreateColumns();
    }

    private boolean isColumnExists(SQLiteDatabase db, String tableName, String columnName) {
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    if (name.equalsIgnoreCase(columnName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        // An estimate of 500 items per selected resource, for example 1500 for three resources,
        // and 0 when none are selected.
        return mBackupResources == null || mBackupResources.isEmpty() ? 0 : mBackupResources.size() * 500;
    }

    @Override
    public long getFileSize() {
        // Meaningful only after preprocess, which resets and recomputes it.
        DmpLog.debug(TAG, "getFileSize = " + mFileSize);
        return mFileSize;
    }

    @Override
    public Iterator<BackupDatabaseEntity> iterator(BackupPlugin backupPlugin, BREngineConfig breConfig) {
        // The iterator receives the current selection, the parsed config, the plugin and host
        // config, and the shared process manager.
        return new BackupDatabaseIterator(mBackupResources, mBackupConfigEntity, backupPlugin, breConfig, mProcessManager);
    }

    @Override
    public void onCancel() {
        mProcessManager.onCancel();
    }

    @Override
    public void onContinue() {
        mProcessManager.onContinue();
    }

    @Override
    public void onPause() {
        mProcessManager.onPause();
    }

    @Override
    public void preprocess(Context context) {
        // Reset before any early return so a size from an earlier run is never reported.
        mFileSize = 0;
        if (context == null) {
            DmpLog.report(TAG, "in preprocess , context is null");
            return;
        }
        // Rebuilt each run so a resource dropped by an earlier run is considered again.
        if (mBackupConfigEntity != null && mBackupConfigEntity.check()) {
            dealWithCreateColumns();
        }
        if (mBackupResources == null || mBackupResources.isEmpty()) {
            DmpLog.report(TAG, "in preprocess , mBackupResources is null");
            return;
        }
        // Names of the app's private database files, which copyBackupDatabase matches against
        // resource names by prefix.
        String[] databaseList = context.databaseList();
        if (databaseList == null || databaseList.length == 0) {
            DmpLog.report(TAG, "in preprocess , databaseList is null");
            return;
        }

        // Copying must come first, because columns are added to the copies in the backup
        // directory. A failure is logged and sent to the event tracker, and the selection keeps
        // whatever the finished steps left.
        try {
            copyBackupDatabase(databaseList);
            backupDatabaseAddColumn(context);
        } catch (Exception e) {
            String errorMsg = "in preprocess error: " + e;
            DmpLog.error(TAG, errorMsg);
            BuriedManager.getInstance().submit(BuriedModel.createSimpleEvent(19004, errorMsg));
        }
    }

    @Override
    public void setProcess(IProcess process) {
        // The process callback is registered on the shared manager, so iterators already created
        // also use it.
        mProcessManager.setProcess(process);
    }
}
