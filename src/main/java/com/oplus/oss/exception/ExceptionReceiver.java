/*
 * Receives broadcasts and, unless the cached storage state says space is low, logs the intent
 * action and hands it to handleException. handleException only logs whether the action is the
 * storage-corruption action or some other one, and does no other work in either branch.
 */
package com.oplus.oss.exception;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.storageengine.utils.StorageUtils;

public class ExceptionReceiver extends BroadcastReceiver {
    private static final String TAG = "ExceptionReceiver";

    public final void handleException(String action, Intent intent) {
        if (action.equals("com.oplus.dmp.action.STORAGE")) {
            DmpLog.info(TAG, "handleException: storage corrupt.");
        } else {
            DmpLog.info(TAG, "handleException: other exception.");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked before the intent is read, so low storage drops every broadcast whatever its
        // action.
        if (StorageUtils.isLowStorageCached()) {
            DmpLog.info(TAG, "onReceive was ignored because available storage is not enough");
            return;
        }

        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            String action = intent.getAction();
            DmpLog.info(TAG, "onReceive:" + action);

            handleException(action, intent);
        }
        DmpLog.info(TAG, "onReceive end");
    }
}
