/*
 * Copies gallery theme rows from a restored backup database into the live gallery database. The
 * old database is found first through the backup configuration helper. If that gives nothing, the
 * restore databases directory is scanned for a file named like gallery*.db. For each
 * uniqueId/docId pair, the valid theme rows whose key is the uniqueId are read from the old
 * database and written into the new one under the caller's docId: the row is updated if one exists
 * and inserted otherwise. Errors are logged and never thrown from restoreAllThemeData; one failed
 * pair stops the loop.
 */
package com.oplus.oss.common.utils.processor;

import android.content.ContentValues;
import android.database.Cursor;

import com.oplus.oss.backup.BackupConfigureHelper;
import com.oplus.oss.backup.BackupDatabaseEntity;
import com.oplus.oss.backup.event.BackupEventDbHelper;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.file.FileUtils;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.storageengine.DatabaseHelper;

import java.io.File;
import java.util.List;

import net.sqlcipher.DatabaseErrorHandler;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class RestoreGalleryGetter {
    private static final String TAG = "RestoreGalleryGetter";

    /**
     * Joins the parts with "|" in the order uniqueId, resourceId, docId. For example, (3, 42,
     * "u1") gives "u1|3|42". A null uniqueId becomes the text "null" through string concatenation.
     */
    public static String generateGalleryKey(int resourceId, long docId, String uniqueId) {
        return uniqueId + "|" + resourceId + "|" + docId;
    }

    /**
     * 获取旧数据库实例 - 通过 BackupConfigureHelper 获取 restoreInstance
     */
    private static SQLiteDatabase getOldDbFromBackupConfigureHelper() {
        try {
            BackupConfigureHelper configureHelper = new BackupConfigureHelper();
            BackupDatabaseEntity indexDatabaseEntity = configureHelper.getIndexDatabaseEntity("gallery");

            if (indexDatabaseEntity != null) {
                // Each step that yields null ends with a null return, which makes the caller fall
                // back to the directory scan.
                BackupEventDbHelper restoreInstance = BackupEventDbHelper.getRestoreInstance(indexDatabaseEntity);
                if (restoreInstance != null) {
                    try {
                        return restoreInstance.getWritableDatabase();
                    } catch (Exception e) {
                        DmpLog.reportWithThrowable(TAG, "getWritableDatabase via BackupConfigureHelper error: " + e
                                .getMessage(), e);
                        return null;
                    }
                } else {
                    DmpLog.report(TAG, "restoreInstance is null from BackupConfigureHelper");
                    return null;
                }
            } else {
                DmpLog.debug(TAG, "indexDatabaseEntity is null, trying direct file access");
                return null;
            }
        } catch (Exception e) {
            DmpLog.errorWithThrowable(TAG, "getOldDbFromBackupConfigureHelper, error: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 获取旧数据库实例 - 通过扫描 restore 目录获取
     */
    private static SQLiteDatabase getOldDbFromRestore() {
        try {
            String restoreDatabasesRootPath = FileUtils.getRestoreDatabasesRootPath();
            DmpLog.debug(TAG, "restoreDatabasesRootPath: " + restoreDatabasesRootPath);
            if (restoreDatabasesRootPath != null) {
                String expectedDbFileName = BackupEventDbHelper.getDatabaseFileName("gallery");
                DmpLog.debug(TAG, "expected dbFileName: " + expectedDbFileName);
                File restoreDir = new File(restoreDatabasesRootPath);
                DmpLog.debug(TAG, "restoreDir exists: " + restoreDir.exists() + ", isDirectory: " + restoreDir
                        .isDirectory());
                if (restoreDir.exists() && restoreDir.isDirectory()) {
                    // Files are matched by the "gallery" prefix and ".db" suffix only, not by the
                    // expected file name logged above. For example, "gallery_v2.db" matches.
                    File[] dbFiles = restoreDir.listFiles((dir, name) -> {
                        return name.startsWith("gallery") && name.endsWith(".db");
                    });
                    if (dbFiles != null && dbFiles.length > 0) {
                        for (File f : dbFiles) {
                            DmpLog.debug(TAG, "matched database file: " + f.getName() + ", path: " + f.getPath());
                        }
                        // File.listFiles gives no ordering, so when several files match, the one
                        // opened is whichever happens to be listed first.
                        File dbFile = dbFiles[0];
                        DmpLog.debug(TAG, "trying to open database file: " + dbFile.getPath() + ", exists: " + dbFile
                                .exists());
                        try {
                            // The database is opened read-write with null passed for the key, hook
                            // and error handler. The caller owns the returned handle and closes
                            // it.
                            return SQLiteDatabase.openDatabase(dbFile.getPath(), (byte[]) null,
                                    (SQLiteDatabase.CursorFactory) null, SQLiteDatabase.OPEN_READWRITE,
                                    (SQLiteDatabaseHook) null, (DatabaseErrorHandler) null);
                        } catch (Exception e) {
                            DmpLog.reportWithThrowable(TAG, "open database file error: " + e.getMessage(), e);
                            return null;
                        }
                    } else {
                        DmpLog.report(TAG, "dbFiles is null");
                        return null;
                    }
                } else {
                    DmpLog.report(TAG, "restoreDir does not exist or is not a directory");
                    return null;
                }
            } else {
                DmpLog.report(TAG, "restoreDatabasesRootPath is null");
                return null;
            }
        } catch (Exception e) {
            DmpLog.errorWithThrowable(TAG, "getOldDbFromRestore, error: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 恢复所有主题数据 - 恢复新旧数据库的theme表数据
     * 
     * @param uniqueIdList 主题uniqueId（唯一key）列表
     * @param docIdList    主题docId列表
     */
    public static void restoreAllThemeData(List<String> uniqueIdList, List<Long> docIdList) {
        // The two lists are paired by index, so sizes that differ end the method without any log.
        // A null list throws here, before the try block.
        if (uniqueIdList.size() != docIdList.size()) {
            return;
        }

        SQLiteDatabase restoreDb = null;
        try {
            int resourceId = ConfigManager.getInstance().getResourceId("gallery");
            // A resource id of -1 means no gallery resource is configured, and nothing is
            // restored.
            if (resourceId == -1) {
                DmpLog.report(TAG, "invalid resourceId");
                return;
            }
            DmpLog.debug(TAG, "resourceId: " + resourceId);

            SQLiteDatabase oldDb;
            // When the helper path works, it is called a second time and that second handle is
            // used. Only a handle from the directory scan is kept in restoreDb and closed in the
            // finally block.
            if (getOldDbFromBackupConfigureHelper() == null) {
                restoreDb = getOldDbFromRestore();
                oldDb = restoreDb;
            } else {
                oldDb = getOldDbFromBackupConfigureHelper();
            }

            if (oldDb == null) {
                DmpLog.debug(TAG, "old database is null, skip restore. " +
                        "Please check if restore directory exists and contains gallery database files.");
                return;
            }

            // The new database comes from the per-resource helper, and this method does not close
            // it.
            SQLiteDatabase newDb = DatabaseHelper.getHelper(resourceId).openWritable();
            DmpLog.debug(TAG, "new database opened: " + newDb.getPath());
            for (int i = 0; i < uniqueIdList.size(); i++) {
                // A return of 0, including "no rows for this key", moves on to the next pair. A
                // return of -1 skips all remaining pairs.
                if (updateThemeTable(oldDb, newDb, uniqueIdList.get(i), docIdList.get(i)) == -1) {
                    break;
                }
            }
        } catch (Exception e) {
            DmpLog.errorWithThrowable(TAG, "restoreAllThemeData error: " + e.getMessage(), e);
        } finally {
            if (restoreDb != null) {
                restoreDb.close();
            }
        }
    }

    /**
     * 更新theme表 - 将旧数据库中的主题数据复制到新数据库
     * 使用uniqueId（key字段）作为唯一标识
     * 
     * @param oldDb    旧数据库实例
     * @param newDb    新数据库实例
     * @param uniqueId 主题的唯一ID
     * @param docId    主题在数据库中的文档ID
     * @return 处理结果，0表示成功，-1表示失败
     */
    private static int updateThemeTable(SQLiteDatabase oldDb, SQLiteDatabase newDb, String uniqueId,
                                        Long docId) {
        try {
            // The docId column (index 0) is selected but never read; the caller's docId replaces
            // it in the new row.
            String beforeSql = "SELECT docId, valid, typeIds, score, createTime, hash, modelVersion" +
                    " FROM theme WHERE valid=1 AND key=?";
            try (Cursor cursor = oldDb.rawQuery(beforeSql, new String[] {
                    String.valueOf(uniqueId) })) {
                // A key that is missing from the old database counts as success, so the caller's
                // loop goes on.
                if (cursor.getCount() == 0) {
                    DmpLog.debug(TAG, "no theme data in old database,key=" + uniqueId);
                    return 0;
                }
                while (cursor.moveToNext()) {
                    int valid = cursor.getInt(1);
                    String typeIds = cursor.getString(2);
                    int score = cursor.getInt(3);
                    long createTime = cursor.getLong(4);
                    String hash = cursor.getString(5);
                    int modelVersion = cursor.getInt(6);

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("docId", docId);
                    contentValues.put("valid", valid);
                    contentValues.put("typeIds", typeIds);
                    contentValues.put("score", score);
                    contentValues.put("createTime", createTime);
                    contentValues.put("hash", hash);
                    contentValues.put("modelVersion", modelVersion);
                    // Writes by update first and falls back to insert. For example, docId 42 with
                    // no existing row updates 0 rows and is then inserted. If several old rows
                    // share the key, each one writes to the same docId, so the last row read wins.
                    int res = newDb.update("theme", contentValues, "docId=?", new String[] {
                            String.valueOf(docId) });
                    if (res == 0) {
                        long id = newDb.insert("theme", null, contentValues);
                        DmpLog.debug(TAG, "insertId=" + id);
                    }
                }
            }
        } catch (Exception e) {
            // Any query or write error is reported as -1, which stops restoreAllThemeData's loop.
            DmpLog.errorWithThrowable(TAG, "updateThemeTable error: " + e.getMessage(), e);
            return -1;
        }
        return 0;
    }
}
