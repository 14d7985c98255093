/*
 * Contract for one restore target. preprocess prepares it from the plugin and engine config,
 * iterator yields Boolean results, and the other methods report counts and handle pause, continue,
 * cancel and configuration restore.
 */
package com.oplus.oss.backup;

import android.content.Context;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.plugin.RestorePlugin;

import java.util.Iterator;

public interface IRestore {
    Iterator<Boolean> iterator(Context context, RestorePlugin plugin, BREngineConfig config);

    int getFileCount();

    void preprocess(Context context, RestorePlugin plugin, BREngineConfig config);

    void setProcess(IProcess process);

    void onPause();

    void onContinue();

    void onCancel();

    boolean onRestoreConfigure();
}
