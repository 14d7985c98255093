/*
 * Runs configured column updates on a restored database. For each update entry of a
 * BackupDatabaseEntity, it reads source columns from a table and passes each row's values to a
 * processor method found by reflection. It then writes the processor's ContentValues back with
 * db.update. Processor class names are resolved through ClassConfig. The method must take five
 * Object[] parameters and return an Object[] holding a ContentValues, a where clause and where
 * args. Outcomes are stored in RestorePrefs per table and then per resource. A reflection or SQL
 * failure marks its table invalid and moves on to the next entry.
 */
package com.oplus.oss.backup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Pair;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.plugin.RestorePlugin;
import com.oplus.oss.backup.event.BackupEventDbHelper;
import com.oplus.oss.common.ReflectionHelper;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ClassConfig;
import com.oplus.oss.config.InnerTypeConfig;
import com.oplus.oss.config.index.StoreFieldConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class RestoreDatabaseTableHelper {

    private static final String TAG = "RestoreDatabaseTableHelper";

    private final BREngineConfig mRestoreConfig;

    private final RestorePlugin mRestorePlugin;

    private static final int RESULT_ARRAY_LENGTH = 3;

    public RestoreDatabaseTableHelper(RestorePlugin restorePlugin,
                                      BREngineConfig backupConfig) {
        this.mRestorePlugin = restorePlugin;
        this.mRestoreConfig = backupConfig;
    }

    /**
     * Builds parallel arrays of source column names and types, in list order. When the entity's
     * StoreFieldConfig for a field has field name type 3, the column read is the field name plus
     * "Com", so "title" becomes "titleCom". The type stays as configured.
     */
    private Pair<String[], String[]> getColumnsAndTypes(BackupDatabaseEntity backupDatabaseEntity,
                                                        BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity newColumn) {
        List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity.ColumnEntity> columnEntityList = newColumn.getSource();
        String[] columns = new String[columnEntityList.size()];
        String[] types = new String[columnEntityList.size()];

        for (int index = 0; index < columnEntityList.size(); index++) {
            String fieldName = newColumn.getSource().get(index).getField();
            String fieldType = newColumn.getSource().get(index).getType();
            StoreFieldConfig storeFieldConfig = backupDatabaseEntity.getStoreFieldConfig(fieldName);
            if (storeFieldConfig != null && storeFieldConfig.getFieldNameType() == 3) {
                fieldName = fieldName + "Com";
            }
            columns[index] = fieldName;
            types[index] = fieldType;
        }
        return new Pair<>(columns, types);
    }

    /**
     * A table's outcome is keyed by both resource and table name in RestorePrefs.
     */
    private void validResourceTable(String resource, String tableName) {
        DmpLog.debug(TAG, "resourceName = " + resource + " , tableName = " + tableName + ", validResource");
        RestorePrefs.getInstance().setValidResourceTable(resource, tableName);
    }

    private void invalidResourceTable(String resource, String tableName) {
        DmpLog.debug(TAG, "resourceName = " + resource + " , tableName = " + tableName + " , invalidResource");
        RestorePrefs.getInstance().setInvalidResourceTable(resource, tableName);
    }

    private void validResource(String resource) {
        DmpLog.debug(TAG, "resourceName = " + resource + ", validResource");
        RestorePrefs.getInstance().setValidResource(resource);
    }


    /**
     * Applies every update-column entry of the entity and always returns true; per-table success
     * or failure is recorded only in RestorePrefs. A null or empty entry list marks the resource
     * valid without touching any database.
     */
    public boolean restoreUpdateColumn(BackupDatabaseEntity backupDatabaseEntity) {
        DmpLog.debug(TAG, "entry restoreUpdateColumn method");
        List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity> newColumnEntities = backupDatabaseEntity.getUpdateColumnEntities();
        if (newColumnEntities == null) {
            validResource(backupDatabaseEntity.getResource());
            return true;
        }

        for (BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity newColumn : newColumnEntities) {
            String processorClass = newColumn.getRestoreProcessorClass();
            String processorMethod = newColumn.getRestoreProcessorMethod();
            // ClassConfig maps the configured processor name to a fully qualified class name. An
            // empty result skips only this entry.
            String fullyQualifiedClass = ClassConfig.getClass(processorClass);
            String tableName = newColumn.getTableName();
            if (TextUtils.isEmpty(fullyQualifiedClass)) {
                DmpLog.report(TAG, "processorClass = " + processorClass + ", processorMethod = " + processorMethod + ", fullyQualifiedClass is null");
                invalidResourceTable(backupDatabaseEntity.getResource(), tableName);
                continue;
            }
            // The processor is matched by name with exactly five Object[] parameters.
            Method method = ReflectionHelper.getMethod(fullyQualifiedClass, processorMethod,
                    new Class[]{Object[].class, Object[].class, Object[].class, Object[].class, Object[].class});
            if (method == null) {
                DmpLog.report(TAG, "processorClass = " + processorClass + ", processorMethod = " + processorMethod
                        + ", fullyQualifiedClass = " + fullyQualifiedClass + ", processor is null");
                invalidResourceTable(backupDatabaseEntity.getResource(), tableName);
                continue;
            }

            String condition = newColumn.getCondition();
            // An empty condition becomes null, so the query reads every row of the table.
            condition = TextUtils.isEmpty(condition) ? null : condition;

            Pair<String[], String[]> columnsAndTypes = getColumnsAndTypes(backupDatabaseEntity, newColumn);
            if (columnsAndTypes == null) {
                DmpLog.report(TAG, "columnsAndTypes is null");
                invalidResourceTable(backupDatabaseEntity.getResource(), tableName);
                continue;
            }
            String[] columns = columnsAndTypes.first;
            String[] types = columnsAndTypes.second;

            List<BackupConfigEntity.ResourceConfigEntity.CreateColumnsEntity.ColumnEntity> updateColumnEntityList = newColumn.getDest();
            // Destination field names are passed to the processor as its third argument. They are
            // not used in the query.
            Object[] destColumns = new Object[updateColumnEntityList.size()];
            for (int index = 0; index < updateColumnEntityList.size(); index++) {
                destColumns[index] = updateColumnEntityList.get(index).getField();
            }

            BackupEventDbHelper backupEventDbHelper = BackupEventDbHelper.getRestoreInstance(backupDatabaseEntity);
            SQLiteDatabase db = backupEventDbHelper.getWritableDatabase();
            if (db == null) {
                DmpLog.report(TAG, "db is null");
                invalidResourceTable(backupDatabaseEntity.getResource(), tableName);
                continue;
            }

            // A non-exclusive transaction wraps all updates for this table. They commit together
            // only if setTransactionSuccessful is reached; otherwise endTransaction rolls them
            // back.
            db.beginTransactionNonExclusive();
            try (Cursor cursor = db.query(tableName, columns, condition, null, null, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        // InnerTypeConfig reads the cursor column as a value of the configured
                        // type string.
                        values[i] = InnerTypeConfig.getValue(cursor, columns[i], types[i]);
                    }

                    // Invoked with a null receiver, so the processor must be static. Its arguments
                    // are the source columns, the row values, the destination columns, and the
                    // restore config and plugin, each wrapped in a one-element array.
                    Object[] results = (Object[]) method.invoke(null, columns, values, destColumns, new Object[]{mRestoreConfig}, new Object[]{mRestorePlugin});
                    // Fewer than three results skips only this row's update; the remaining rows
                    // are still processed.
                    if (results == null || results.length < RESULT_ARRAY_LENGTH) {
                        DmpLog.report(TAG, "results is null or length < " + RESULT_ARRAY_LENGTH);
                        invalidResourceTable(backupDatabaseEntity.getResource(), tableName);
                        continue;
                    }

                    ContentValues updateValues = (ContentValues) results[0];
                    String where = (String) results[1];
                    String[] whereArgs = (String[]) results[2];

                    // The returned row count is not checked, so a where clause that matches
                    // nothing changes nothing.
                    db.update(tableName, updateValues, where, whereArgs);
                }
                // Reached only when the whole cursor has been read without one of the caught
                // exceptions.
                validResourceTable(backupDatabaseEntity.getResource(), tableName);
                db.setTransactionSuccessful();
            } catch (InvocationTargetException | IllegalAccessException | SQLiteException e) {
                DmpLog.report(TAG, "restoreUpdateColumn happen error : " + e);
                invalidResourceTable(backupDatabaseEntity.getResource(), tableName);
                // Moves on to the next entry; the finally block still ends, and so rolls back, the
                // transaction first.
                continue;
            } finally {
                // Ending without setTransactionSuccessful rolls back this table's updates.
                if (db.inTransaction()) {
                    db.endTransaction();
                } else {
                    DmpLog.error(TAG, "endTransaction fail: not in a transaction.");
                }
            }
            db.close();
        }
        validResource(backupDatabaseEntity.getResource());
        return true;
    }
}
