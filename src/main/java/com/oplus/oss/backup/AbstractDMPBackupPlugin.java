/*
 * Base for backup-SDK plugins: it drives an IBackup built by a subclass factory, collects each
 * entity the backup's iterator yields and reports progress and a final result to the host.
 * onCreate must run before onBackup, because it builds mBackup and sets mMaxCount. onPause,
 * onContinue and onCancel can arrive on another thread and steer the backup loop through volatile
 * flags and mPauseLock. Failures are recorded as mErrorCode with mBackupSuccess false, and
 * onDestroy turns them into the result bundle.
 */
package com.oplus.oss.backup;

import android.content.Context;
import android.os.Bundle;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.BRPluginHandler;
import com.oplus.backup.sdk.component.plugin.BackupPlugin;
import com.oplus.backup.sdk.host.listener.ProgressHelper;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.utils.file.FileUtils;
import com.oplus.oss.common.utils.DmpLog;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public abstract class AbstractDMPBackupPlugin<T extends BackupEntity> extends BackupPlugin {
    /**
     * Codes 101 to 104 pair with the messages below through getErrorMsg, and they reach the host
     * only when the final state is failure.
     */
    private static final int BACKUP_ERROR_CODE_CREATE_EXCEPTION = 103;
    private static final int BACKUP_ERROR_CODE_FD_NULL = 101;
    private static final int BACKUP_ERROR_CODE_IO_EXCEPTION = 102;
    private static final int BACKUP_ERROR_CODE_PREVIEW_EXCEPTION = 104;
    private static final String BACKUP_ERROR_MSG_CREATE_EXCEPTION = "备份onCreate异常";
    private static final String BACKUP_ERROR_MSG_FD_NULL = "备份fileDescriptor is null";
    private static final String BACKUP_ERROR_MSG_IO_EXCEPTION = "备份IO异常";
    private static final String BACKUP_ERROR_MSG_PREVIEW_EXCEPTION = "备份onPreview异常";
    private static final String TAG = "AbstractDMPBackupPlugin";
    /**
     * Set true by onCreate and onPreview, cleared by onPrepare, then set by onBackup to whether
     * the run was not cancelled; onDestroy derives the result state from it.
     */
    private boolean mBackupSuccess;
    private IBackupFactory mBackupFactory;
    protected BREngineConfig mBackupConfig;
    protected IBackup mBackup;
    /**
     * Written by the pause, continue and cancel callbacks and read by the backup loop, hence
     * volatile.
     */
    private volatile boolean mIsPause = false;
    protected int mMaxCount;
    /**
     * Entities the iterator has yielded so far, handed to saveConfigureFile when the loop ends.
     */
    private List<T> mSuccessBackupDatabaseFiles = new ArrayList<>();
    protected int mErrorCode;
    private volatile boolean mIsCancel = false;
    /**
     * Monitor the backup loop waits on while paused; onContinue and onCancel notify it.
     */
    private Object mPauseLock = new Object();
    /**
     * Last completed count seen by updateProgress, echoed in the onDestroy bundle.
     */
    private int mCompleteCount = 0;
    /**
     * Starts at -1 so the first real count is never mistaken for a repeat.
     */
    private int mLastProcess = -1;

    public abstract IBackupFactory createBackupFactory();

    public abstract long getBackupDataSize();

    public abstract int getBackupMaxCount();

    public abstract void saveConfigureFile(List<T> list) throws JSONException;

    public String getErrorMsg() {
        // An unmapped code, including the default 0 when nothing failed, gives an empty message.
        int i = this.mErrorCode;
        if (i == BACKUP_ERROR_CODE_FD_NULL) {
            return BACKUP_ERROR_MSG_FD_NULL;
        }
        if (i == BACKUP_ERROR_CODE_IO_EXCEPTION) {
            return BACKUP_ERROR_MSG_IO_EXCEPTION;
        }
        if (i == BACKUP_ERROR_CODE_CREATE_EXCEPTION) {
            return BACKUP_ERROR_MSG_CREATE_EXCEPTION;
        }
        if (i == BACKUP_ERROR_CODE_PREVIEW_EXCEPTION) {
            return BACKUP_ERROR_MSG_PREVIEW_EXCEPTION;
        }
        return "";
    }

    @Override // com.oplus.backup.sdk.component.plugin.BackupPlugin
    public void onBackup(Bundle bundle) {
        try {
            // mMaxCount comes from getBackupMaxCount in onCreate or onPreview; zero or less aborts
            // before iterating and is reported under the IO error code.
            if (this.mMaxCount <= 0) {
                DmpLog.report(TAG, "onBackup mMaxCount is zero");
                this.mErrorCode = BACKUP_ERROR_CODE_IO_EXCEPTION;
                this.mBackupSuccess = false;
                return;
            }
            IBackup iBackup = this.mBackup;
            if (iBackup != null) {
                // Progress from the backup itself is forwarded as count i out of mMaxCount.
                iBackup.setProcess(i -> updateProgress(i, this.mMaxCount));
            }
            IBackup iBackup2 = this.mBackup;
            Iterator it = iBackup2 != null ? iBackup2.iterator(this, getBREngineConfig()) : null;
            // Cancel is checked before each item, so the loop stops at the next item boundary; a
            // null iterator skips the loop entirely.
            while (it != null && !this.mIsCancel && it.hasNext()) {
                synchronized (this.mPauseLock) {
                    // The flag is rechecked after every wake-up, and an interrupt only logs and
                    // waits again; onCancel clears mIsPause before notifying so the loop can
                    // leave.
                    while (this.mIsPause) {
                        try {
                            DmpLog.debug(TAG, "on pause wait lock here");
                            this.mPauseLock.wait();
                        } catch (InterruptedException e) {
                            DmpLog.report(TAG, "onBackup wait lock error :$e");
                        }
                    }
                }
                T next = (T) it.next();
                // Null items are skipped and never saved.
                if (next != null) {
                    this.mSuccessBackupDatabaseFiles.add(next);
                }
            }
            // Runs even after a cancel, with whatever entities were collected.
            saveConfigureFile(this.mSuccessBackupDatabaseFiles);
            // Forces a final report of total over total, for example 10 of 10 when mMaxCount is
            // 10.
            updateProgress(this.mMaxCount, this.mMaxCount);
            // A cancelled run ends unsuccessful, which makes onDestroy report state 3 rather than
            // 2.
            this.mBackupSuccess = !this.mIsCancel;
            DmpLog.info(TAG, "onBackup");
        } catch (Exception e2) {
            this.mBackupSuccess = false;
            this.mErrorCode = BACKUP_ERROR_CODE_IO_EXCEPTION;
            String msg = "onBackup error : " + e2;
            DmpLog.error(TAG, msg);
            BuriedManager.getInstance().submit(BuriedModel.createSimpleEvent(19001, msg));
        }
    }

    /**
     * The second argument is the total. mCompleteCount is always updated, but the host hears only
     * when the total exceeds 1 and the count changed. With total 5 and counts 2, 2, 3, only 2 and
     * 3 are sent; with total 1 nothing is sent.
     */
    private void updateProgress(int completeCount, int progress) {
        this.mCompleteCount = completeCount;
        try {
            DmpLog.debug(TAG, "current = " + completeCount + " , total = " + progress);
            if (progress > 1 && completeCount != this.mLastProcess) {
                this.mLastProcess = completeCount;
                Bundle bundle = new Bundle();
                ProgressHelper.putMaxCount(bundle, progress);
                ProgressHelper.putCompletedCount(bundle, completeCount);
                getPluginHandler().updateProgress(bundle);
            }
        } catch (Exception e) {
            DmpLog.errorWithThrowable(TAG, "Error updating progress", e);
        }
    }

    @Override // com.oplus.backup.sdk.component.plugin.BackupPlugin
    public void onPause(Bundle bundle) {
        // The loop blocks at its next item once this flag is set.
        this.mIsPause = true;
        IBackup iBackup = this.mBackup;
        if (iBackup != null) {
            iBackup.onPause();
        }
    }

    @Override // com.oplus.backup.sdk.component.plugin.BackupPlugin
    public void onContinue(Bundle bundle) {
        // Cleared before notifyAll, so the woken loop sees false and leaves its wait.
        this.mIsPause = false;
        IBackup iBackup = this.mBackup;
        if (iBackup != null) {
            iBackup.onContinue();
        }
        synchronized (this.mPauseLock) {
            this.mPauseLock.notifyAll();
            DmpLog.info(TAG, "onContinue mPauseLock.notifyAll()");
        }
    }

    @Override // com.oplus.backup.sdk.component.plugin.BackupPlugin
    public Bundle onDestroy(Bundle bundle) {
        IBackup iBackup = this.mBackup;
        if (iBackup != null) {
            // The backup is told to cancel on destroy whatever the outcome.
            iBackup.onCancel();
        }
        Bundle result = new Bundle();
        // The state is 1 when successful, 3 when cancelled without success and 2 otherwise; only
        // state 2 carries the error code and message.
        int state = 2;
        if (this.mBackupSuccess) {
            state = 1;
        } else if (this.mIsCancel) {
            state = 3;
        }
        ProgressHelper.putBRResult(result, state);
        ProgressHelper.putMaxCount(result, this.mMaxCount);
        ProgressHelper.putCompletedCount(result, this.mCompleteCount);
        if (state == 2) {
            ProgressHelper.putFailedInfo(result, this.mErrorCode, getErrorMsg());
        }
        DmpLog.info(TAG, "onDestroy:" + result + ", completeCount:" + this.mCompleteCount + ", mMaxCount:" + this.mMaxCount + ", brResult:" + state);
        return result;
    }

    @Override // com.oplus.backup.sdk.component.plugin.BackupPlugin
    public Bundle onPreview(Bundle bundle) {
        try {
            Bundle result = new Bundle();
            IBackup iBackup = this.mBackup;
            if (iBackup != null) {
                // Preprocessing runs first, so the count and size below are read afterwards.
                iBackup.preprocess(getContext());
            }
            this.mMaxCount = getBackupMaxCount();
            long dataSize = getBackupDataSize();
            ProgressHelper.putMaxCount(result, this.mMaxCount);
            ProgressHelper.putPreviewDataSize(result, dataSize);
            DmpLog.debug(TAG, "onPreview:" + result);
            this.mBackupSuccess = true;
            return result;
        } catch (Exception e) {
            this.mBackupSuccess = false;
            this.mErrorCode = BACKUP_ERROR_CODE_PREVIEW_EXCEPTION;
            DmpLog.error(TAG, "onPreview:" + e);
            // On failure the host gets a null bundle, and the preview error code is kept for
            // onDestroy.
            return null;
        }
    }

    @Override // com.oplus.backup.sdk.component.plugin.BackupPlugin
    public Bundle onPrepare(Bundle bundle) {
        // Cleared so that only a completed onBackup can mark success; if onBackup never runs,
        // onDestroy reports failure.
        this.mBackupSuccess = false;
        Bundle result = new Bundle();
        result.putInt("max_count", this.mMaxCount);
        DmpLog.debug(TAG, "onPrepare:" + result);
        return result;
    }

    @Override // com.oplus.backup.sdk.component.plugin.BackupPlugin
    public void onCancel(Bundle bundle) {
        // Runs before the flags change, so file work is stopped along with the loop.
        FileUtils.cancel();
        this.mIsCancel = true;
        // Unpausing lets a waiting loop wake, see mIsCancel and exit.
        this.mIsPause = false;
        IBackup iBackup = this.mBackup;
        if (iBackup != null) {
            iBackup.onCancel();
        }
        synchronized (this.mPauseLock) {
            this.mPauseLock.notifyAll();
            DmpLog.info(TAG, "onCancel mLock.notifyAll()");
        }
    }

    @Override // com.oplus.backup.sdk.component.plugin.BackupPlugin
    public void onCreate(Context context, BRPluginHandler brPluginHandler, BREngineConfig backupConfig) {
        IBackupFactory iBackupFactory;
        try {
            super.onCreate(context, brPluginHandler, backupConfig);
            this.mBackupConfig = backupConfig;
            // The factory and the backup are created only once, and later onCreate calls reuse
            // them.
            if (this.mBackupFactory == null) {
                this.mBackupFactory = createBackupFactory();
            }
            if (this.mBackup == null && (iBackupFactory = this.mBackupFactory) != null) {
                this.mBackup = iBackupFactory.factory();
            }
            // Any exception in these steps is caught, so mBackup may stay null; later callbacks
            // then skip their backup calls.
            this.mMaxCount = getBackupMaxCount();
            this.mBackupSuccess = true;
        } catch (Exception e) {
            DmpLog.report(TAG, "onCreate error: " + e);
            this.mBackupSuccess = false;
            this.mErrorCode = BACKUP_ERROR_CODE_CREATE_EXCEPTION;
        }
        DmpLog.info(TAG, "onCreate");
    }

    public void writeFile(String path, String content) {
        FileDescriptor fileDescriptor = getFileDescriptor(path);
        // A missing descriptor marks the run failed with code 101 and writes nothing.
        if (fileDescriptor == null) {
            this.mBackupSuccess = false;
            this.mErrorCode = BACKUP_ERROR_CODE_FD_NULL;
            DmpLog.report(TAG, "fileDescriptor is null");
            return;
        }
        // Both streams close after the UTF-8 write; an IOException marks the run failed but leaves
        // mErrorCode as it was.
        try (FileOutputStream fileOutputStream = new FileOutputStream(fileDescriptor);
             OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8")) {
            outputStreamWriter.write(content);
        } catch (IOException e) {
            this.mBackupSuccess = false;
            DmpLog.report(TAG, "onBackup write summary error : " + e);
        }
    }
}
