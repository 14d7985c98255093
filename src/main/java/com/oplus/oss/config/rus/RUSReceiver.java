/*
 * Listens for the system broadcast that announces updated ROM config lists. When the app's config
 * name is among them, it has RUSManager pull and apply the new remote config on a background
 * thread. A static field tracks the single registered instance, so repeated register or unregister
 * calls only log and return.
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

public class RUSReceiver extends BroadcastReceiver {
    private static final String ACTION_ROM_UPDATE_CONFIG_SUCCESS =
            "oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS";
    private static final String COMPONENT_SAFE_PERMISSION =
            "oplus.permission.OPLUS_COMPONENT_SAFE";
    private static final String ROM_UPDATE_CONFIG_LIST = "ROM_UPDATE_CONFIG_LIST";

    private static final String TAG = "RUSReceiver";

    /**
     * Guarded by the synchronized register and unregister, and non-null exactly while a receiver
     * is registered.
     */
    private static RUSReceiver sReceiver;

    public synchronized static void register() {
        DmpLog.info(TAG, "register start");
        if (sReceiver != null) {
            DmpLog.warn(TAG, "registered");
            return;
        }

        Context context = ContextUtils.getContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ROM_UPDATE_CONFIG_SUCCESS);
        sReceiver = new RUSReceiver();
        // From API level 35 the filter also carries a category string built from the action, the
        // extra key, its value type and RUS_CONFIG_NAME.
        if (Build.VERSION.SDK_INT >= 35) {
            filter.addCategory(
                    "oplusBrEx@oplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS@EXTRA="
                            + ROM_UPDATE_CONFIG_LIST + "#StringArrayList#"
                            + RUSManager.RUS_CONFIG_NAME);
        }
        // Senders must hold the component permission; the receiver is exported so that broadcasts
        // from other apps can reach it.
        context.registerReceiver(sReceiver, filter, COMPONENT_SAFE_PERMISSION,
                null, Context.RECEIVER_EXPORTED);

        DmpLog.info(TAG, "register end");
    }

    public synchronized static void unregister() {
        DmpLog.info(TAG, "unregister start");
        if (sReceiver == null) {
            DmpLog.warn(TAG, "not register or unregistered");
            return;
        }
        ContextUtils.getContext().unregisterReceiver(sReceiver);
        // Cleared so that a later register call builds and registers a fresh receiver.
        sReceiver = null;

        DmpLog.info(TAG, "unregister end");
    }

    private void updateRUSConfigAsync() {
        // Runs off the main thread because updateRemoteConfig queries a content provider, and
        // getInstance may build RUSManager, which throws when no config is found.
        BackgroundExecutor.execute(() -> {
            DmpLog.info(TAG, "updateRUSConfig start");
            RUSManager.getInstance().updateRemoteConfig();
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Uses the cached storage state; when storage is low the update is skipped, not deferred.
        if (StorageUtils.isLowStorageCached()) {
            DmpLog.info(TAG, "onReceive was ignored because available storage is not enough");
            return;
        }

        if (intent != null) {
            ArrayList<String> configList = intent.getStringArrayListExtra(ROM_UPDATE_CONFIG_LIST);
            // Other config names in the same broadcast are ignored, and a missing list extra also
            // ends here.
            if (configList != null && configList.contains(RUSManager.RUS_CONFIG_NAME)) {
                DmpLog.info(TAG, "onReceive");
                updateRUSConfigAsync();
            }
        }
    }
}
