/*
 * Backs up each resource's database, one resource per call to next, walking a map from resource
 * name to that resource's create-column rules. For each resource it opens the database through
 * BackupEventDbHelper and runs processor methods row by row, first to fill new columns (create
 * rules from the map), then to fill updated columns (update rules from BackupConfigEntity). It
 * then copies the resulting file to a descriptor handed out by the backup plugin. ProcessManager
 * is started with the resource count, told as each resource finishes, and stopped when hasNext
 * finds nothing left. A failed resource yields null from next instead of an exception.
 */
package com.oplus.oss.backup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Pair;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.plugin.BackupPlugin;
import com.oplus.oss.backup.event.BackupEventDbHelper;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.utils.file.FileUtils;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.DmpSettings;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.InnerTypeConfig;
import com.oplus.oss.config.index.StoreFieldConfig;
import com.oplus.oss.enginecore.storageengine.DatabaseHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The db file iterator, which will traverse all supported resource db files
 */
public class BackupDatabaseIterator implements Iterator<BackupDatabaseEntity> {
    private static final String TAG = "BackupDatabaseIterator";
    /**
     * Holds the per-resource update rules and the prebuilt processor method map; when null, no
     * processor is found, so no column rule runs.
     */
    private final BackupConfigEntity mBackupConfigEntity;
    /**
     * Maps resource name to create-column rules; its entry count is what ProcessManager is started
     * with.
     */
    private final Map<String, List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity>> mBackupResources;
    /**
     * Supplies the backup root path and is passed on to update-mode processors.
     */
    private final BREngineConfig mEngineConfig;
    /**
     * Only next advances it, so each resource is visited at most once; it stays null when the map
     * was null, making hasNext false at once.
     */
    private Iterator<Map.Entry<String, List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity>>> mIterator;
    private ProcessManager mProcessManager;
    /**
     * Hands out the destination file descriptors and is passed on to update-mode processors.
     */
    private final BackupPlugin mBackupPlugin;
    // minimum length of a processor result: values, where clause, where args
    private static final int RESULT_ARRAY_LENGTH = 3;

    /**
     * Catches any exception from the per-resource work so the walk can go on. It reports the
     * resource finished, logs, submits a tracking event and returns null. A null result therefore
     * means this resource was skipped, not that iteration ended.
     */
    @Override
    public BackupDatabaseEntity next() {
        try {
            return getBackupDatabaseEntity();
        } catch (Exception exception) {
            notifyFinishedSingleResource();
            String errorMessage = "next error: " + exception;
            DmpLog.error(TAG, errorMessage);
            BuriedManager.getInstance().submit(BuriedModel.createSimpleEvent(19000, errorMessage));
            return null;
        }
    }

    /**
     * Construction method
     *
     * @param backupResources all resources
     * @param configEntity    config
     * @param backupPlugin    backupPlugin
     * @param engineConfig    engineConfig
     * @param processManager  processManager
     */
    public BackupDatabaseIterator(Map<String, List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity>> backupResources,
                                  BackupConfigEntity configEntity, BackupPlugin backupPlugin,
                                  BREngineConfig engineConfig, ProcessManager processManager) {
        // start is called only when a map is given, with its entry count; for example, three
        // resources start it with 3. A null map starts nothing, so processManager must be non-null
        // whenever the map is.
        mBackupResources = backupResources;
        mBackupConfigEntity = configEntity;
        mBackupPlugin = backupPlugin;
        mEngineConfig = engineConfig;
        mProcessManager = processManager;
        if (mBackupResources != null) {
            mIterator = mBackupResources.entrySet().iterator();
            mProcessManager.start(backupResources.entrySet().size());
        }
    }

    /**
     * Applies this resource's update rules from BackupConfigEntity to the open database in update
     * mode (false). Resources without a config entry or without update rules are left untouched,
     * and their entity's update list stays null.
     */
    private void backupFile(String resource, int resourceId, SQLiteDatabase readableDb, BackupDatabaseEntity backupDatabaseEntity) {
        if (mBackupConfigEntity == null || mBackupConfigEntity.getResource() == null ||
                !mBackupConfigEntity.getResource().containsKey(resource)) {
            return;
        }
        List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity> createColumnsEntities
                = mBackupConfigEntity.getResource().get(resource).getUpdateColumns();
        if (createColumnsEntities == null) {
            return;
        }
        List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity> createColumnEntities =
                dealWithDatabaseFileCreateNewColumns(resource, resourceId, readableDb, createColumnsEntities, false);
        if (createColumnEntities != null) {
            backupDatabaseEntity.setUpdateColumnEntities(createColumnEntities);
        }
    }

    /**
     * Runs one column rule over its table. It selects the rows matching the rule's condition,
     * reads the source columns, and passes them to the processor. It then writes back the
     * ContentValues, where clause and where args the processor returns. Returns the rule on
     * success, or null when config is absent, the rule has no destination columns, or the
     * processor or SQLite throws.
     */
    private BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity calculateNewColumnValue(
            SQLiteDatabase readableDb, String[] columns, String[] columnTypes, Method method,
            BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity createColumnsEntity,
            boolean calculateNewColumnValue) {
        if (mBackupConfigEntity.getResource() == null) {
            DmpLog.report(TAG, "resourceMap is null");
            return null;
        }
        if (createColumnsEntity == null) {
            DmpLog.report(TAG, "resourceConfigEntity is null");
            return null;
        }
        String selection = createColumnsEntity.getCondition();
        // An empty condition becomes null, which makes the query select every row of the table.
        if (TextUtils.isEmpty(selection)) {
            selection = null;
        }
        String tableName = createColumnsEntity.getTableName();
        List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity.ColumnEntity> destColumnEntities = createColumnsEntity.getDest();
        if (destColumnEntities == null || destColumnEntities.isEmpty()) {
            DmpLog.report(TAG, "resourceConfigEntity is null");
            return null;
        }
        // Destination field names go to the processor as its third argument; for example, dest
        // fields "a" and "b" give ["a", "b"].
        Object[] destColumnNames = new Object[destColumnEntities.size()];
        for (int k = 0; k < destColumnEntities.size(); ++k) {
            destColumnNames[k] = destColumnEntities.get(k).getField();
        }
        // Every row update of this rule shares one transaction, so an exception on any row rolls
        // back the rows this rule already changed.
        readableDb.beginTransaction();
        try (Cursor cursor = readableDb.query(tableName, columns, selection, null, null, null, null)) {
            // not print query data, this data contains user query data
            DmpLog.debug(TAG, "query result, " + "tableName = " + tableName + " , columns = " +
                    Arrays.toString(columns) + " , " + "destColumnNames = " + Arrays.toString(destColumnNames) + " , "
                    + "selection = " +
                    selection + " , " + "count = " + ((cursor == null) ? 0 : cursor.getCount()));
            while (cursor != null && cursor.moveToNext()) {
                // calculate new column value
                Object[] values = new Object[columnTypes.length];
                // columns and columnTypes come from getColumnsAndTypes with equal lengths, so
                // index i pairs a column with its declared type.
                for (int i = 0; i < columnTypes.length; i++) {
                    values[i] = InnerTypeConfig.getValue(cursor, columns[i], columnTypes[i]);
                }
                Object[] results;
                // true is create mode with three arguments; false is update mode, which also
                // receives the engine config and the plugin, each wrapped in a one-element array.
                // invoke is given a null target, so processors must be static methods.
                if (calculateNewColumnValue) {
                    // using param : sourceColumns, sourceColumnValues , oriObjs
                    results = (Object[]) method.invoke(null, columns, values, destColumnNames);
                } else {
                    // using param : sourceColumns, sourceColumnValues , oriObjs, engineConfig, pluginInstance
                    results = (Object[]) method.invoke(null, columns, values, destColumnNames, new Object[]{mEngineConfig}
                            , new Object[]{mBackupPlugin});
                }
                // A result with fewer than three entries skips only this row; the remaining rows
                // are still processed.
                if (results == null || results.length < RESULT_ARRAY_LENGTH) {
                    DmpLog.report(TAG, "results is null or length < " + RESULT_ARRAY_LENGTH);
                    continue;
                }
                // The processor's three results are used as ContentValues, where clause and where
                // args, in that order.
                readableDb.update(tableName, (ContentValues) results[0], (String) results[1], (String[]) results[2]);
            }
            // Reached only when every row was handled without an exception, marking the updates
            // for commit.
            readableDb.setTransactionSuccessful();
        } catch (InvocationTargetException | IllegalAccessException | SQLiteException exception) {
            DmpLog.report(TAG, "calculateNewColumnValue happen error : " + exception);
            return null;
        } finally {
            // Always ends the transaction: it commits if it was marked successful above and rolls
            // back otherwise, including after the early return in the catch.
            readableDb.endTransaction();
        }
        DmpLog.debug(TAG, "calculateNewColumnValue complete");
        return createColumnsEntity;
    }

    /**
     * Applies each rule in order and collects the ones that succeeded. A rule is logged and left
     * out if its processor is not registered, its source columns cannot be resolved, or its run
     * fails. The returned list is never null but may be empty.
     */
    private List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity> dealWithDatabaseFileCreateNewColumns(
            String resource, int resourceId, SQLiteDatabase readableDb,
            List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity> backupCreateColumns,
            boolean calculateNewColumnValue) {
        List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity> createColumnEntities = new ArrayList<>();
        for (BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity createColumnsEntity : backupCreateColumns) {
            Method method = getMethodByConfig(resource, createColumnsEntity, calculateNewColumnValue);
            if (method == null) {
                DmpLog.report(TAG, "method is null");
                continue;
            }
            Pair<String[], String[]> columnsAndColumnTypes = getColumnsAndTypes(resource, resourceId, createColumnsEntity);
            if (columnsAndColumnTypes == null) {
                DmpLog.report(TAG, "columnsAndTypes is null");
                continue;
            }
            String[] columns = columnsAndColumnTypes.first;
            String[] columnTypes = columnsAndColumnTypes.second;
            DmpLog.debug(TAG, "resourceName = " + resource);
            BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity createColumn = calculateNewColumnValue(
                    readableDb, columns, columnTypes, method, createColumnsEntity, calculateNewColumnValue);
            if (createColumn == null) {
                DmpLog.report(TAG, "createColumn is null");
                continue;
            }
            createColumnEntities.add(createColumn);
        }
        return createColumnEntities;
    }

    /**
     * Handles the next map entry. It validates the resource id and database location, then runs
     * create rules followed by update rules on the database opened through BackupEventDbHelper.
     * Finally it copies the file under the database parent path to the plugin's descriptor. Every
     * early return reports the resource finished before returning null.
     */
    private BackupDatabaseEntity getBackupDatabaseEntity() {
        Iterator<Map.Entry<String, List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity>>> iterator = mIterator;
        Map.Entry<String, List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity>> entry =
                iterator.next();
        String resourceName = entry.getKey();
        int resourceId = ConfigManager.getInstance().getResourceId(resourceName);
        // An id of -1 is treated as invalid, and the entry is skipped without touching any
        // database.
        if (resourceId == -1) {
            DmpLog.report(TAG, resourceName + " resourceId is invalid");
            notifyFinishedSingleResource();
            return null;
        }
        // The version is read from the engine's own database helper and reused to open the backup
        // database and to record in the entity.
        int version = DatabaseHelper.getHelper(resourceId).openWritable().getVersion();
        String databaseFileName = DatabaseHelper.miniSearchDbName(resourceName);
        DmpLog.debug(TAG, "databaseFileName = " + databaseFileName + ", version = " + version);
        File databasePath = ContextUtils.getContext().getDatabasePath(databaseFileName);
        if (databasePath == null || !databasePath.exists()) {
            DmpLog.report(TAG, "databasePath does not exist");
            notifyFinishedSingleResource();
            return null;
        }
        String databasePathParent = FileUtils.getDatabasePathParent();
        if (databasePathParent == null || databasePathParent.isEmpty()) {
            DmpLog.report(TAG, "databasePathParent is empty or null , databasePathParent = " + databasePathParent);
            notifyFinishedSingleResource();
            return null;
        }
        BackupDatabaseEntity backupDatabaseEntity;
        // The database is closed when this block ends, so all column updates are finished before
        // the file is copied below.
        try (SQLiteDatabase readAbleDb = BackupEventDbHelper.getBackupInstance(resourceName,
                version, databasePathParent).getWritableDatabase()) {
            List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity> backupCreateColumns = entry.getValue();
            // The encryption flag comes from a stored setting keyed by the database file name, and
            // is false when that setting was never written.
            boolean supportEncryptionDatabase = DmpSettings.getBoolean("encrypted_exist_database_key" + databaseFileName, false);
            backupDatabaseEntity = new BackupDatabaseEntity(resourceName, databasePathParent,
                    databaseFileName, version, supportEncryptionDatabase);
            // Create rules run before backupFile runs the update rules, so update processors see
            // columns already filled by create processors.
            if (backupCreateColumns != null) {
                List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity> createColumnEntities =
                        dealWithDatabaseFileCreateNewColumns(resourceName, resourceId, readAbleDb, backupCreateColumns, true);
                backupDatabaseEntity.setNewColumnEntities(createColumnEntities);
            }
            backupFile(resourceName, resourceId, readAbleDb, backupDatabaseEntity);
        }
        // backup storage engine db.
        String backupRootPath = mEngineConfig.getBackupRootPath();
        // The entity was already built and its rules applied; without a root path it is dropped,
        // and the resource still counts as finished.
        if (backupRootPath == null) {
            DmpLog.error(TAG, "backupRootPath is null or backupDatabaseEntity is null");
            notifyFinishedSingleResource();
            return null;
        }
        // Destination is the backup root, then Constants.BACKUP_FOLDER, then the database file
        // name, joined with the platform separator.
        String backupFilePath = backupRootPath + File.separator + Constants.BACKUP_FOLDER + File.separator
                + backupDatabaseEntity.getResourceDatabaseName();
        FileDescriptor destFileDescriptor = mBackupPlugin.getFileDescriptor(backupFilePath);
        if (destFileDescriptor == null) {
            DmpLog.report(TAG, "destFileDescriptor is null");
            notifyFinishedSingleResource();
            return null;
        }
        // The output stream is closed by try-with-resources; an IOException during the copy drops
        // the entity and reports the resource finished.
        try (FileOutputStream destFileOutputStream = new FileOutputStream(destFileDescriptor)) {
            Files.copy(Paths.get(FileUtils.getDatabasePathParent(), backupDatabaseEntity.getResourceDatabaseName()),
                    destFileOutputStream);
        } catch (IOException exception) {
            notifyFinishedSingleResource();
            DmpLog.report(TAG, "copy file happen error : " + exception);
            return null;
        }
        // Each outcome reports the resource finished once.
        notifyFinishedSingleResource();
        return backupDatabaseEntity;
    }

    /**
     * Builds the query column names and the matching type names from the rule's source entries,
     * keeping their order. Returns null when there is no config for the resource or no rule.
     */
    private Pair<String[], String[]> getColumnsAndTypes(String resourceName, int resourceId,
                                                         BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity createColumnsEntity) {
        if (mBackupConfigEntity == null) {
            DmpLog.report(TAG, "mBackupConfigEntity is null");
            return null;
        }
        Map<String, BackupConfigEntity.ResourceConfigEntity> resourceMap = mBackupConfigEntity.getResource();
        if (resourceMap == null) {
            DmpLog.report(TAG, "resourceMap is null");
            return null;
        }
        BackupConfigEntity.ResourceConfigEntity resourceConfigEntity = resourceMap.get(resourceName);
        if (resourceConfigEntity == null) {
            DmpLog.report(TAG, "resourceConfigEntity is null");
            return null;
        }
        if (createColumnsEntity == null) {
            DmpLog.report(TAG, "createColumnsEntity is null");
            return null;
        }
        List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity.ColumnEntity> sourceColumnEntities =
                createColumnsEntity.getSource();
        // The rule must list its source columns; a null list throws here, and next turns that into
        // a skipped resource.
        int sourceColumnLength = sourceColumnEntities.size();
        String[] columns = new String[sourceColumnLength];
        String[] columnTypes = new String[sourceColumnLength];
        for (int k = 0; k < sourceColumnLength; k++) {
            String sourceColumn = sourceColumnEntities.get(k).getField();
            String sourceColumnType = sourceColumnEntities.get(k).getType();
            StoreFieldConfig storeFieldConfigs = ConfigManager.getInstance().getIndexConfig(resourceId).
                    getStoreFieldConfig(sourceColumn);
            // When a field's store config has field name type 3, the field is read from a column
            // with "Com" appended; for example, source field "title" becomes "titleCom". The type
            // stays the one given in the rule.
            if (storeFieldConfigs != null && storeFieldConfigs.getFieldNameType() == 3) {
                columns[k] = sourceColumn + "Com";
            } else {
                columns[k] = sourceColumn;
            }
            columnTypes[k] = sourceColumnType;
        }
        return new Pair<>(columns, columnTypes);
    }

    /**
     * Looks the processor up in a prebuilt map keyed by class name, then method name and parameter
     * count (create or update). Nothing is resolved by reflection here, so an unregistered class
     * or method gives null and the entry is skipped.
     */
    private Method getMethodByConfig(String resourceName,
                                     BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity createColumnsEntity,
                                     boolean isCreate) {
        if (mBackupConfigEntity == null) {
            DmpLog.report(TAG, "mBackupConfigEntity is null");
            return null;
        }
        Map<String, BackupConfigEntity.ResourceConfigEntity> resourceMap = mBackupConfigEntity.getResource();
        if (resourceMap == null) {
            DmpLog.report(TAG, "resourceMap is null");
            return null;
        }
        BackupConfigEntity.ResourceConfigEntity resourceConfigEntity = resourceMap.get(resourceName);
        if (resourceConfigEntity == null) {
            DmpLog.report(TAG, "resourceConfigEntity is null");
            return null;
        }
        if (createColumnsEntity == null) {
            DmpLog.report(TAG, "createColumnsEntity is null");
            return null;
        }
        String processClass = createColumnsEntity.getProcessorClass();
        String processMethod = createColumnsEntity.getProcessorMethod();
        Map<String, Map<String, Method>> resourceClassMethodMap = mBackupConfigEntity.getResourceClassMethodMap();
        if (resourceClassMethodMap == null) {
            DmpLog.report(TAG, "resourceClassMethodMap is null");
            return null;
        }
        Map<String, Method> stringMethodMap = resourceClassMethodMap.get(processClass);
        if (stringMethodMap == null) {
            DmpLog.report(TAG, "stringMethodMap is null");
            return null;
        }
        return stringMethodMap.get(BackupConfigEntity.getProcessorKey(processMethod, isCreate));
    }

    private void notifyFinishedSingleResource() {
        mProcessManager.singleResourceFinished();
    }

    /**
     * When nothing remains, or there was no map, ProcessManager is stopped before false is
     * returned; this happens on every call that returns false.
     */
    @Override
    public boolean hasNext() {
        Iterator<Map.Entry<String, List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity>>> iterator = mIterator;
        boolean hasNext = (iterator == null) ? false : iterator.hasNext();
        if (!hasNext) {
            mProcessManager.stop();
        }
        return hasNext;
    }
}
