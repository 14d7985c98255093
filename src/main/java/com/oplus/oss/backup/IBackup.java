/*
 * Contract for one backup source. iterator yields the entities to back up, getFileSize and
 * getCount report totals, and the remaining methods carry progress and pause, continue and cancel
 * control.
 */
package com.oplus.oss.backup;

import android.content.Context;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.plugin.BackupPlugin;

import java.util.Iterator;

public interface IBackup {
    <T extends BackupEntity> Iterator<T> iterator(BackupPlugin plugin, BREngineConfig config);

    long getFileSize();

    int getCount();

    void preprocess(Context context);

    void setProcess(IProcess process);

    void onPause();

    void onContinue();

    void onCancel();
}
