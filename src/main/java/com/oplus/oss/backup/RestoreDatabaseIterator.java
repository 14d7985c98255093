/*
 * Restores backed-up database files one per iteration. Each next() copies the file named by the
 * next entity from the restore root's backup folder into a temporary directory, then records the
 * resource as valid or invalid in RestorePrefs. The constructor gives the ProcessManager the
 * number of resources, next() reports each one as finished, and hasNext() calls stop once nothing
 * remains. Progress tracking therefore relies on the caller checking hasNext before each next.
 * Each Boolean returned is the copy result for that entity.
 */
package com.oplus.oss.backup;

import android.content.Context;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.plugin.RestorePlugin;
import com.oplus.oss.common.utils.file.FileUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.storageengine.DatabaseHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.List;

public class RestoreDatabaseIterator implements Iterator<Boolean> {

    private static final String TAG = "RestoreDatabaseIterator";

    private final ProcessManager mProcessManager;

    private final Context mContext;

    private final RestorePlugin mRestorePlugin;

    private final List<BackupDatabaseEntity> mDatabaseEntities;

    private final BREngineConfig mRestoreConfig;

    /**
     * Index of the last entity handed out. It starts at -1 so the first next() pre-increments it
     * to 0.
     */
    private int mCursor = -1;


    public RestoreDatabaseIterator(Context context,
                                   RestorePlugin restorePlugin,
                                   BREngineConfig restoreConfig,
                                   List<BackupDatabaseEntity> results,
                                   ProcessManager processManager) {
        this.mContext = context;
        this.mRestorePlugin = restorePlugin;
        this.mRestoreConfig = restoreConfig;
        this.mDatabaseEntities = results;
        this.mProcessManager = processManager;
        // A null list counts as zero resources, which matches hasNext returning false for null.
        processManager.start(mDatabaseEntities == null ? 0 : mDatabaseEntities.size());
    }

    @Override
    public Boolean next() {
        // With the cursor at -1 the first call reads index 0. Calling next after hasNext has
        // returned false goes past the end and get throws IndexOutOfBoundsException.
        BackupDatabaseEntity databaseEntity = mDatabaseEntities.get(++mCursor);
        boolean result = restoreData(databaseEntity);
        // Counted as finished whether the restore succeeded or failed.
        mProcessManager.singleResourceFinished();
        return result;
    }

    @Override
    public boolean hasNext() {
        // True while at least one entity remains after the cursor. With 3 entities, cursor values
        // -1, 0 and 1 give true and 2 gives false.
        boolean hasNext = mDatabaseEntities != null && mCursor < mDatabaseEntities.size() - 1;
        // stop is called on every false result, so repeated hasNext calls at the end each call
        // stop again.
        if (!hasNext) {
            mProcessManager.stop();
        }
        return hasNext;
    }

    /**
     * Copies one backed-up database into the temp directory. Only a completed copy followed by the
     * valid mark returns true; every failure path marks the resource invalid and returns false
     * instead of throwing.
     */
    private boolean restoreData(BackupDatabaseEntity backupDatabaseEntity) {
        String resource = backupDatabaseEntity.getResource();
        DatabaseHelper.miniSearchDbName(resource);
        String restoreRootPath = mRestoreConfig.getRestoreRootPath();
        if (restoreRootPath == null || restoreRootPath.isEmpty()) {
            DmpLog.error(TAG, "backupRootPath is null ");
            invalidResource(backupDatabaseEntity.getResource());
            return false;
        }
        String databaseName = backupDatabaseEntity.getResourceDatabaseName();
        // For root "/r" and database "a.db" this gives "/r", separator, BACKUP_FOLDER, separator,
        // "a.db".
        String backupPath = restoreRootPath + File.separator + Constants.BACKUP_FOLDER + File.separator + databaseName;
        FileDescriptor fileDescriptor = mRestorePlugin.getFileDescriptor(backupPath);
        if (fileDescriptor == null) {
            DmpLog.error(TAG, "fileDescriptor is null ");
            invalidResource(backupDatabaseEntity.getResource());
            return false;
        }
        try {
            // The entity stores this directory as its old database parent path before the copy,
            // even if the copy later fails.
            String restoreBackupPath = FileUtils.getTempDirectory();
            backupDatabaseEntity.setOldDatabaseParentPath(restoreBackupPath);

            Path target = Paths.get(restoreBackupPath, databaseName);
            Path basePath = Paths.get(restoreBackupPath).toAbsolutePath().normalize();
            Path normalizedTarget = target.toAbsolutePath().normalize();
            // Rejects names that normalize outside the temp directory, or to the directory itself
            // as "" or "." do. With base /tmp and name "../x.db", the target normalizes to /x.db,
            // which does not start with /tmp.
            if (!normalizedTarget.startsWith(basePath) || normalizedTarget.equals(basePath)) {
                DmpLog.error(TAG, "databaseName is outside restore directory: " + databaseName);
                invalidResource(backupDatabaseEntity.getResource());
                return false;
            }
            // A name with subfolders such as "sub/a.db" needs its parent created. The mkdirs
            // result is not checked, so a missing folder shows up later as a copy IOException.
            File databaseParentFile = target.getParent().toFile();
            if (!databaseParentFile.exists()) {
                databaseParentFile.mkdirs();
            }

            DmpLog.debug(TAG, "targetPath = " + target);
            DmpLog.debug(TAG, "backupPath = " + backupPath
                    + ", restoreBackupPath = " + restoreBackupPath
                    + " , databaseName = " + databaseName);

            // The stream wraps the plugin's descriptor, and closing the stream at the end of the
            // try also closes that descriptor.
            try (FileInputStream source = new FileInputStream(fileDescriptor)) {
                // REPLACE_EXISTING overwrites a file already in the temp directory instead of
                // failing with FileAlreadyExistsException.
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                DmpLog.report(TAG, "Files copy, error: " + ex);
                invalidResource(backupDatabaseEntity.getResource());
                return false;
            }
            DmpLog.debug(TAG, "copy success");
            validResource(backupDatabaseEntity.getResource());
        } catch (Exception e) {
            DmpLog.error(TAG, "copy file error : " + e);
            invalidResource(backupDatabaseEntity.getResource());
            return false;
        }

        return true;
    }

    private void validResource(String resource) {
        DmpLog.debug(TAG, "resourceName = " + resource + ", validResource");
        RestorePrefs.getInstance().setValidResource(resource);
    }

    private void invalidResource(String resource) {
        DmpLog.debug(TAG, "resourceName = " + resource + ", setInvalidResource");
        RestorePrefs.getInstance().setInvalidResource(resource);
    }
}
