// Stand-in for the backup host's plugin base (shared part of com.oplus.backup.sdk.component.plugin.
// BackupPlugin and RestorePlugin): the context, host handler and engine config given at onCreate,
// and the files of the backup, opened by path.
package com.oplus.backup.sdk.component.plugin;

import android.content.Context;
import android.os.Bundle;
import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.BRPluginHandler;

public abstract class BRPlugin {
    private Context mContext;
    private BRPluginHandler mPluginHandler;
    private BREngineConfig mBREngineConfig;

    public void onCreate(Context context, BRPluginHandler pluginHandler, BREngineConfig config) {
        mContext = context;
        mPluginHandler = pluginHandler;
        mBREngineConfig = config;
    }

    public Context getContext() {
        return mContext;
    }

    public BRPluginHandler getPluginHandler() {
        return mPluginHandler;
    }

    public BREngineConfig getBREngineConfig() {
        return mBREngineConfig;
    }

    public Bundle onPrepare(Bundle bundle) {
        return bundle;
    }

    public Bundle onPreview(Bundle bundle) {
        return bundle;
    }

    public void onPause(Bundle bundle) {
    }

    public void onContinue(Bundle bundle) {
    }

    public void onCancel(Bundle bundle) {
    }

    public Bundle onDestroy(Bundle bundle) {
        return bundle;
    }
}
