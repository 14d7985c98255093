/*
 * Hands received broadcasts to the DaemonHandler thread, skipping null or action-less intents and
 * every intent under low storage.
 */
package com.oplus.oss.daemon.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.storageengine.utils.StorageUtils;

/** @Description 为了兼容处理，receiver类 */
public class DaemonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            DmpLog.info("DaemonReceiver", "onReceive:" + intent.getAction());
            if (StorageUtils.isLowStorageCached()) {
                DmpLog.info("DaemonReceiver", "onReceive was ignored because available storage is not enough");
                return;
            }
            Handler dammonHandler = DaemonHandler.getInstance();
            Message msg = Message.obtain(dammonHandler, 1, intent);
            // Package events are debounced: a queued code-3 message is dropped and the new one is
            // delayed 20 seconds, so only the latest in a burst is handled. Example: added at 0 s
            // and replaced at 5 s gives one replaced message at 25 s. Others go out at once with
            // code 1.
            if (isPackageEvent(intent)) {
                dammonHandler.removeMessages(3);
                msg.what = 3;
                dammonHandler.sendMessageDelayed(msg, 20 * 1000); // 20,000ms
            } else {
                dammonHandler.sendMessage(msg);
            }
        }
        DmpLog.info("DaemonReceiver", "onReceive end");
    }

    public final boolean isPackageEvent(Intent intent) {
        // Matches the added, removed and replaced package actions under both action prefixes.
        switch (intent.getAction()) {
            case "android.intent.action.PACKAGE_ADDED":
            case "android.intent.action.PACKAGE_REMOVED":
            case "android.intent.action.PACKAGE_REPLACED":
            case "oplus.intent.action.PACKAGE_ADDED":
            case "oplus.intent.action.PACKAGE_REMOVED":
            case "oplus.intent.action.PACKAGE_REPLACED":
                return true;
            default:
                return false;
        }
    }
}
