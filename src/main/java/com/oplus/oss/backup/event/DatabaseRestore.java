/*
 * Restores the search databases described by a backup summary. The constructor parses the JSON
 * summary and also writes the raw text to the configuration file path. preprocess takes the
 * database entity list and its size from the parsed summary. iterator then wipes the backup
 * directory, drops cached restore helpers and passes the list to a RestoreDatabaseIterator that
 * reports through the shared ProcessManager. Pause, continue and cancel are forwarded to that
 * manager. preprocess must run before iterator and getFileCount, or the list is null and the count
 * is zero.
 */
package com.oplus.oss.backup.event;

import android.content.Context;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.plugin.RestorePlugin;
import com.oplus.oss.backup.BackupDatabaseEntity;
import com.oplus.oss.backup.BackupSummaryEntity;
import com.oplus.oss.backup.DmpConfigureEntity;
import com.oplus.oss.backup.IProcess;
import com.oplus.oss.backup.IRestore;
import com.oplus.oss.backup.ProcessManager;
import com.oplus.oss.backup.RestoreDatabaseIterator;
import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.file.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.List;

/**
 * This class implements the restoring for database
 */
public class DatabaseRestore implements IRestore {

    private static final String TAG = "DatabaseRestore";

    /**
     * Used to store and manage the IProcess instance
     */
    private ProcessManager mProcessManager = new ProcessManager();

    /**
     * Used to restore the data and description
     */
    private List<BackupDatabaseEntity> mDatabaseEntities;

    /**
     * Used to restore sdk scene configure for resource
     */
    private BackupSummaryEntity mSummaryEntity;

    /**
     * Number of database entities to restore
     */
    private int mMaxCount;

    /**
     * construction method
     */
    public DatabaseRestore(String configureContent) {
        init(configureContent);
    }

    private void init(String configureContent) {
        try {
            mSummaryEntity = GsonHelper.fromJson(configureContent, BackupSummaryEntity.class);
            String path = FileUtils.getConfigFilePath();
            File file = new File(path);
            File parent = file.getParentFile();
            // Missing parent directories are created so the write below can succeed on first use.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // The old file is deleted first because CREATE alone would overwrite from the start
            // and leave trailing bytes of a longer earlier file.
            if (file.exists()) {
                file.delete();
            }
            Files.write(Paths.get(path), configureContent.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE);
        } catch (Exception e) {
            // A parse or write failure discards the summary, so preprocess sets a zero count and
            // onRestoreConfigure returns false.
            mSummaryEntity = null;
            DmpLog.report(TAG, "gson from configureContent = " + DmpLog.sanitize(configureContent) + " failed, " + e);
        }
    }

    @Override
    public int getFileCount() {
        // Each database counts as 500 files. With 3 entities this reports 1500, and it reports 0
        // before preprocess or without a summary.
        return mMaxCount * 500;
    }

    @Override
    public Iterator<Boolean> iterator(Context context, RestorePlugin restorePlugin,
        BREngineConfig config) {
        String backupDirectory = FileUtils.getBackupDirectory();
        // The backup directory is cleared, and cached restore helpers are dropped so that later
        // lookups build fresh helpers instead of reusing ones from an earlier run.
        if (null != backupDirectory) {
            FileUtils.deleteRecursively(new File(backupDirectory));
        }
        BackupEventDbHelper.clearRestoreInstance();
        return new RestoreDatabaseIterator(context, restorePlugin, config, mDatabaseEntities,
            this.mProcessManager);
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
    public boolean onRestoreConfigure() {
        // False is returned when no summary was parsed or when the summary carries no DMP
        // configuration.
        if (mSummaryEntity == null) {
            return false;
        }
        DmpConfigureEntity configureEntity = mSummaryEntity.getDmpConfigureEntity();
        if (configureEntity == null) {
            return false;
        }
        return new RestoreConfigure().restore(configureEntity);
    }

    @Override
    public void preprocess(Context context, RestorePlugin restorePlugin, BREngineConfig config) {
        if (null != mSummaryEntity) {
            List<BackupDatabaseEntity> backupEntities = mSummaryEntity.getDatabaseEntities();
            mDatabaseEntities = backupEntities;
            // A null entity list counts as zero databases.
            mMaxCount = null != backupEntities ? backupEntities.size() : 0;
        } else {
            mMaxCount = 0;
        }
    }

    @Override
    public void setProcess(IProcess process) {
        mProcessManager.setProcess(process);
    }
}
