/*
 * Drives one restore run for the backup host. onCreate stores the handler and config and builds a
 * restore factory. onPrepare asks that factory for an IRestore, lets it preprocess, and reports
 * the subclass's max count. onRestore steps the restore's iterator until it ends or is cancelled,
 * and onDestroy packs the outcome into a result bundle. Pause, continue and cancel arrive on other
 * threads: they share the volatile mIsCancel and mIsPause flags and wake the restore loop through
 * mPauseLock, while mErrorCode keeps the last failure code for the result.
 */
package com.oplus.oss.backup;

import android.content.Context;
import android.os.Bundle;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.BRPluginHandler;
import com.oplus.backup.sdk.component.plugin.RestorePlugin;
import com.oplus.backup.sdk.host.listener.ProgressHelper;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.file.FileUtils;
import com.oplus.oss.enginecore.exception.FatalException;

import java.util.Iterator;

public abstract class AbstractDMPRestorePlugin extends RestorePlugin {
    private static final String TAG = "AbstractDMPRestorePlugin";
    /**
     * Codes stored in mErrorCode; getErrorMsg maps each to its message constant below, and
     * onDestroy attaches the pair when the run failed.
     */
    public static final int RESTORE_ERROR_CODE_FD_NULL = 201;
    public static final int RESTORE_ERROR_CODE_IO_EXCEPTION = 202;
    public static final int RESTORE_ERROR_CODE_SET_VALUE_EXCEPTION = 203;
    public static final int RESTORE_ERROR_CODE_PREPARE_EXCEPTION = 204;
    public static final String RESTORE_ERROR_MSG_FD_NULL = "恢复fileDescriptor is null";
    public static final String RESTORE_ERROR_MSG_IO_EXCEPTION = "恢复IO异常";
    public static final String RESTORE_ERROR_MSG_SET_VALUE_EXCEPTION = "恢复设置值时异常";
    public static final String RESTORE_ERROR_MSG_PREPARE_EXCEPTION = "恢复prepare时异常";
    /**
     * Set in onPrepare from getRestoreMaxCount; zero or less makes onRestore fail at once, and
     * onDestroy reports it as both the max and the completed count.
     */
    private int mMaxCount;
    private IRestoreFactory mRestoreFactory;
    private BRPluginHandler mBRPluginHandler;
    protected BREngineConfig mRestoreConfig;
    /**
     * Written by onCancel on a host thread and read by the restore loop, hence volatile; once set
     * it stops the loop and makes the run count as failed.
     */
    protected volatile boolean mIsCancel = false;
    protected IRestore mRestore;
    protected int mErrorCode;
    private boolean mRestoreSuccess;
    /**
     * Last count sent to the host, so a repeated report of the same count is dropped.
     */
    private int mLastProcess = -1;
    private volatile boolean mIsPause = false;
    /**
     * Monitor the restore loop waits on while paused; onContinue and onCancel notify it.
     */
    protected Object mPauseLock = new Object();

    /**
     * Called by onPrepare after the restore has preprocessed, so a subclass may size its work from
     * that state.
     */
    public abstract int getRestoreMaxCount();

    public abstract IRestoreFactory createRestoreFactory();

    /**
     * Runs after the iterator is drained and the restore is configured, before the final progress
     * report; any exception it throws marks the run failed.
     */
    public abstract void onComplete() throws InterruptedException;

    private void updateProgress(int current, int total) {
        try {
            DmpLog.debug(TAG, "current = " + current + " , total = " + total);
            // A total of one or less is never reported, and a count equal to the last one is
            // skipped; with total 10, calls with 3, 3, 4 send two bundles.
            if (total > 1 && current != mLastProcess) {
                mLastProcess = current;
                Bundle bundle = new Bundle();
                ProgressHelper.putMaxCount(bundle, total);
                ProgressHelper.putCompletedCount(bundle, current);
                mBRPluginHandler.updateProgress(bundle);
            }
        } catch (Exception e) {
            // Progress errors are logged and swallowed so they never abort the restore.
            DmpLog.errorWithThrowable(TAG, "Error updating progress", e);
        }
    }

    public String getErrorMsg() {
        if (mErrorCode == RESTORE_ERROR_CODE_FD_NULL) {
            return RESTORE_ERROR_MSG_FD_NULL;
        } else if (mErrorCode == RESTORE_ERROR_CODE_IO_EXCEPTION) {
            return RESTORE_ERROR_MSG_IO_EXCEPTION;
        } else if (mErrorCode == RESTORE_ERROR_CODE_SET_VALUE_EXCEPTION) {
            return RESTORE_ERROR_MSG_SET_VALUE_EXCEPTION;
        } else if (mErrorCode == RESTORE_ERROR_CODE_PREPARE_EXCEPTION) {
            return RESTORE_ERROR_MSG_PREPARE_EXCEPTION;
        } else {
            // Any other code, such as one taken from a FatalException in onCreate, gives an empty
            // message.
            return "";
        }
    }

    @Override
    public void onCancel(Bundle bundle) {
        FileUtils.cancel();
        mIsCancel = true;
        // Clearing the pause flag before notifying lets a paused loop leave its wait instead of
        // waiting again.
        mIsPause = false;
        if (null != mRestore) {
            mRestore.onCancel();
        }
        synchronized (mPauseLock) {
            mPauseLock.notifyAll();
            DmpLog.info(TAG, "onCancel mLock.notifyAll()");
        }
    }

    @Override
    public void onContinue(Bundle bundle) {
        mIsPause = false;
        if (null != mRestore) {
            mRestore.onContinue();
        }
        synchronized (mPauseLock) {
            mPauseLock.notifyAll();
            DmpLog.info(TAG, "onContinue mPauseLock.notifyAll()");
        }
    }

    @Override
    public void onPause(Bundle bundle) {
        // Only the flag is set; the loop checks it before each next step, so the step in progress
        // finishes first.
        mIsPause = true;
        if (null != mRestore) {
            mRestore.onPause();
        }
        DmpLog.info(TAG, "onPause");
    }

    @Override
    public void onCreate(Context context, BRPluginHandler brPluginHandler, BREngineConfig config) {
        try {
            super.onCreate(context, brPluginHandler, config);
            mBRPluginHandler = brPluginHandler;
            mRestoreConfig = config;
            // 若mRestoreFactory为空，则通过工厂方法创建
            if (null == mRestoreFactory) {
                mRestoreFactory = createRestoreFactory();
            }
        } catch (FatalException e) {
            // The exception is recorded, not rethrown; the factory may then stay null and
            // onPrepare creates no restore.
            mErrorCode = e.getErrorCode();
        }
        DmpLog.info(TAG, "onCreate");
    }

    @Override
    public Bundle onDestroy(Bundle bundle) {
        if (mRestore != null) {
            mRestore.onCancel();
        }
        Bundle bundle1 = new Bundle();
        int brResult;
        // Result 1 for success, 3 for a cancelled run, 2 for any other failure; only 2 carries
        // failed info.
        if (mRestoreSuccess) {
            brResult = 1;
        } else {
            if (mIsCancel) {
                brResult = 3;
            } else {
                brResult = 2;
            }
        }
        ProgressHelper.putBRResult(bundle1, brResult);
        ProgressHelper.putMaxCount(bundle1, mMaxCount);
        // Completed equals max in every outcome, so the host sees the full count even after a
        // failure.
        ProgressHelper.putCompletedCount(bundle1, mMaxCount);
        if (brResult == 2) {
            ProgressHelper.putFailedInfo(bundle1, mErrorCode, getErrorMsg());
        }
        DmpLog.info(TAG, "onDestroy:" + bundle1);
        return bundle1;
    }

    @Override
    public Bundle onPrepare(Bundle bundle) {
        try {
            if (mRestoreFactory != null) {
                mRestore = mRestoreFactory.factory(this, mRestoreConfig);
            }
            if (mRestore != null) {
                mRestore.preprocess(getContext(), this, mRestoreConfig);
            }
            mMaxCount = getRestoreMaxCount();
            Bundle b = new Bundle();
            b.putInt("max_count", mMaxCount);
            DmpLog.info(TAG, "onPrepare mMaxCount=" + mMaxCount);
            return b;
        } catch (Exception e) {
            // An exception leaves mMaxCount at its earlier value, zero on a fresh plugin, so
            // onRestore then stops at its count check; null goes back to the host.
            mErrorCode = RESTORE_ERROR_CODE_PREPARE_EXCEPTION;
            String errorMessage = "onPrepare fail " + e;
            DmpLog.error(TAG, errorMessage);
            BuriedManager.getInstance().submit(BuriedModel.createSimpleEvent(19003, errorMessage));
            mRestoreSuccess = false;
        }
        return null;
    }

    @Override
    public Bundle onPreview(Bundle bundle) {
        return null;
    }

    @Override
    public void onRestore(Bundle bundle) {
        DmpLog.debug(TAG, "onRestore");
        if (mMaxCount <= 0) {
            mRestoreSuccess = false;
            return;
        }
        try {
            // Success is assumed up front. A cancel or the catch below clears it.
            mRestoreSuccess = true;
            Iterator<Boolean> iterator = null;
            if (null != mRestore) {
                // The restore reports its own completed count here, always measured against the
                // fixed mMaxCount total.
                mRestore.setProcess((current) -> {
                    updateProgress(current, mMaxCount);
                });
                iterator = mRestore.iterator(getContext(), this, mRestoreConfig);
            }
            // Each next call performs one step and its Boolean is ignored; a cancel is seen only
            // between steps.
            while (!mIsCancel && null != iterator && iterator.hasNext()) {
                synchronized (mPauseLock) {
                    // A loop rather than a single wait, so a spurious wakeup or a logged interrupt
                    // goes back to waiting while the flag stays set.
                    while (mIsPause) {
                        try {
                            DmpLog.debug(TAG, "on pause wait lock here");
                            mPauseLock.wait();
                        } catch (InterruptedException e) {
                            // ignore
                            DmpLog.report(TAG, "on pause wait lock interrupted :" + e);
                        }
                    }
                }
                iterator.next();
            }
            if (null != mRestore) {
                mRestore.onRestoreConfigure();
            }
            onComplete();
            // Forces a final full report, such as 10 of 10, even if the restore's own callbacks
            // stopped short.
            updateProgress(mMaxCount, mMaxCount);
            // A cancel arriving any time before this line turns the result into failure.
            mRestoreSuccess = !mIsCancel;
        } catch (Exception e) {
            mErrorCode = RESTORE_ERROR_CODE_SET_VALUE_EXCEPTION;
            DmpLog.error(TAG, "restoreData fail " + e);
            mRestoreSuccess = false;
        }}
}
