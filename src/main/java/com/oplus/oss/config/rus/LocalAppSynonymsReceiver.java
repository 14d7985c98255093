/*
 * Listens for the ROM update success broadcast. When the broadcast's config list names the local
 * app synonyms config, it asks the manager on a background thread to pull the remote config.
 * register and unregister are synchronized on the class and keep at most one registered instance
 * in a static field, so a repeated register only logs and returns.
 */
package com.oplus.oss.config.rus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.oplus.oss.common.thread.BackgroundExecutor;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.storageengine.utils.StorageUtils;

import java.util.ArrayList;

public class LocalAppSynonymsReceiver extends BroadcastReceiver {
    private static final String ACTION_ROM_UPDATE_CONFIG_SUCCESS = "oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS";
    private static final String COMPONENT_SAFE_PERMISSION = "oplus.permission.OPLUS_COMPONENT_SAFE";
    private static final String ROM_UPDATE_CONFIG_LIST = "ROM_UPDATE_CONFIG_LIST";
    private static final String TAG = "LocalAppSynonymsReceiver";
    private static LocalAppSynonymsReceiver sReceiver;

    public static synchronized void register() {
        DmpLog.info(TAG, "register start");
        if (sReceiver != null) {
            DmpLog.report(TAG, "registered");
            return;
        }
        Context context = ContextUtils.getContext();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_ROM_UPDATE_CONFIG_SUCCESS);
        sReceiver = new LocalAppSynonymsReceiver();
        // On API level 35 and above, an extra category string is added that names the same action,
        // extra key and config name.
        if (Build.VERSION.SDK_INT >= 35) {
            intentFilter.addCategory("oplusBrEx@oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS@EXTRA=ROM_UPDATE_CONFIG_LIST#StringArrayList#local_app_synonyms_config");
        }
        // Only senders holding the given permission are delivered. Flag 2 is
        // Context.RECEIVER_EXPORTED, and the null handler means onReceive runs on the main thread.
        context.registerReceiver(sReceiver, intentFilter, "oplus.permission.OPLUS_COMPONENT_SAFE", null, 2);
        DmpLog.info(TAG, "register end");
    }

    public static synchronized void unregister() {
        DmpLog.info(TAG, "unregister start");
        if (sReceiver == null) {
            DmpLog.report(TAG, "not register or unregistered");
            return;
        }
        ContextUtils.getContext().unregisterReceiver(sReceiver);
        // Clearing the field lets a later register create and register a new receiver.
        sReceiver = null;
        DmpLog.info(TAG, "unregister end");
    }

    private void updateConfigAsync() {
        // getInstance may build the manager here, which loads configs and can throw if none loads,
        // so this stays off the main thread.
        BackgroundExecutor.execute(() -> {
            DmpLog.info(TAG, "updateConfig start");
            LocalAppSynonymsManager.getInstance().updateRemoteConfig();
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Under low storage the broadcast is dropped, and nothing here retries it later.
        if (StorageUtils.isLowStorageCached()) {
            DmpLog.info(TAG, "onReceive was ignored because available storage is not enough");
        } else if (intent != null) {
            ArrayList<String> configList = intent.getStringArrayListExtra(ROM_UPDATE_CONFIG_LIST);
            if (configList != null && configList.contains(LocalAppSynonymsManager.LOCAL_APP_SYNONYMS_CONFIG_NAME)) {
                DmpLog.info(TAG, "onReceive");
                updateConfigAsync();
            }
        }
    }
}
