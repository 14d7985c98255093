/*
 * Forwards broadcasts whose action is in a registered set to the singleton DaemonHandler as
 * message what=1, with the Intent as its obj. Actions are added one at a time or from an iterator,
 * where null or empty strings are skipped. A broadcast with an unknown or empty action is only
 * logged as an error.
 */
package com.oplus.oss.daemon.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 动态接收器
 */
public class DynamicReceiver extends BroadcastReceiver {
    /**
     * Public and mutable, so callers can also change it directly. A HashSet makes duplicate
     * registrations harmless and lets handleBroadcast do a constant-time lookup.
     */
    public final Set<String> actions = new HashSet<>();

    public void addAction(String action) {
        if (!TextUtils.isEmpty(action)) {
            actions.add(action);
        }
    }

    public void addActions(Iterator<String> iterator) {
        if (null != iterator) {
            while (iterator.hasNext()) {
                addAction(iterator.next());
            }
        }
    }

    public void clearActions() {
        actions.clear();
    }

    public final void handleBroadcast(Intent intent) {
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action) && actions.contains(action)) {
            Log.i("DynamicReceiver", "handleBroadcast:" + action);
            // The handler receives the original Intent as msg.obj, so it can read the action and
            // extras itself.
            Message.obtain(DaemonHandler.getInstance(), 1, intent).sendToTarget();
        } else {
            Log.e("DynamicReceiver", "handleBroadcast invalid action");
        }
    }

    public void removeAction(String action) {
        actions.remove(action);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent) {
            Log.i("DynamicReceiver", "onReceive:" + intent.getAction());
            handleBroadcast(intent);
        }
        Log.i("DynamicReceiver", "onReceive end");
    }
}
