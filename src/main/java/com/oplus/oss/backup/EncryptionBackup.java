/*
 * Provides one process-wide IBackup instance that forwards progress and pause, continue and cancel
 * handling to a single ProcessManager it owns.
 */
package com.oplus.oss.backup;

import android.content.Context;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.plugin.BackupPlugin;
import com.oplus.oss.common.utils.DmpLog;

import java.util.Iterator;

public class EncryptionBackup implements IBackup {
    public static final String TAG = "EncryptionBackup";
    private ProcessManager mProcessManager = new ProcessManager();
    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile EncryptionBackup sInstance;

    private EncryptionBackup() {
    }

    /**
     * Checks once without locking, then checks again under the class lock, so two racing first
     * callers still create only one instance.
     */
    public static EncryptionBackup getInstance() {
        if (sInstance == null) {
            synchronized (EncryptionBackup.class) {
                if (sInstance == null) {
                    sInstance = new EncryptionBackup();
                }
            }
        }
        return sInstance;
    }

    @Override
    public <T extends BackupEntity> Iterator<T> iterator(BackupPlugin plugin, BREngineConfig config) {
        mProcessManager.start(1);
        return null;
    }

    @Override
    public long getFileSize() {
        return 0;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public void preprocess(Context context) {
        DmpLog.debug(TAG, "no implement");
    }

    /**
     * This call and the lifecycle calls below are passed unchanged to the one ProcessManager, so
     * every caller of the singleton shares it.
     */
    @Override
    public void setProcess(IProcess process) {
        mProcessManager.setProcess(process);
    }

    @Override
    public void onPause() {
        mProcessManager.onPause();
    }

    @Override
    public void onContinue() {
        mProcessManager.onContinue();
    }

    @Override
    public void onCancel() {
        mProcessManager.onCancel();
    }
}
