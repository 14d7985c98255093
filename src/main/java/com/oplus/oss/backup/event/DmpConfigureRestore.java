/*
 * Restores only the DMP settings block. The constructor trims the JSON and parses it into a
 * DmpConfigureEntity, and onRestoreConfigure applies that entity through RestoreConfigure. No
 * files are involved, so the file count is zero and iterator only starts one step on the shared
 * ProcessManager before returning null. Pause, continue and cancel are forwarded to that manager.
 */
package com.oplus.oss.backup.event;

import android.content.Context;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.plugin.RestorePlugin;
import com.oplus.oss.backup.DmpConfigureEntity;
import com.oplus.oss.backup.IProcess;
import com.oplus.oss.backup.IRestore;
import com.oplus.oss.backup.ProcessManager;
import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.utils.DmpLog;

import java.util.Iterator;

/**
 * This class implements the restoring for the DMP configure
 */
public class DmpConfigureRestore implements IRestore {

    private static final String TAG = "DatabaseRestore";

    /**
     * Used to store and manage the IProcess instance
     */
    private ProcessManager mProcessManager = new ProcessManager();

    private final DmpConfigureEntity mDmpConfigureEntity;

    /**
     * construction method
     */
    public DmpConfigureRestore(String configureContent) {
        // Surrounding whitespace is stripped before parsing. A null argument throws here because
        // trim is called on it directly.
        String content = configureContent.trim();
        mDmpConfigureEntity = GsonHelper.fromJson(content, DmpConfigureEntity.class);
    }

    @Override
    public int getFileCount() {
        return 0;
    }

    @Override
    public Iterator<Boolean> iterator(Context context, RestorePlugin restorePlugin,
        BREngineConfig config) {
        // One unit of progress is started, and null is returned because there is nothing to
        // iterate.
        mProcessManager.start(1);
        return null;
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
        // RestoreConfigure throws FatalException rather than returning false when applying fails,
        // so that exception can escape from this method.
        return new RestoreConfigure().restore(mDmpConfigureEntity);
    }

    @Override
    public void preprocess(Context context, RestorePlugin restorePlugin, BREngineConfig config) {
        DmpLog.debug(TAG, "no implement");
    }

    @Override
    public void setProcess(IProcess process) {
        mProcessManager.setProcess(process);
    }
}
