/*
 * Turns broadcasts into SAUHandler messages. A lazily created singleton holds one SAUReceiver that
 * listens for two actions: an in-app local action that asks for an update check, and a system
 * broadcast that announces new data. A check action posts MSG_SAU_CHECK. A data broadcast posts
 * MSG_SAU_UPDATE only when its "version" extra is newer than the version stored in
 * SharePreferenceUtil and its "code" extra matches the business code. The handler does the real
 * work on its background thread.
 */
package com.search.queryparser.downland;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.search.queryparser.utils.QpLog;

public class SAUUpdateBroadcastUtil {
    private static final String TAG = "SAUUpdateBroadcastUtil";
    private final String SAU_CHECK_UPDATE_ACTION = "com.search.queryparser.downland.SAUCheckUpdateReceiver.send";
    private final String SAU_DO_UPDATE_ACTION = "com.valberen.sau.DATARES_UPDATE";

    private SAUReceiver receiver;

    public static class SingletonHolder {
        /**
         * The holder class is loaded on the first getInstance call, and class initialisation makes
         * creation thread-safe without locks.
         */
        private static final SAUUpdateBroadcastUtil INSTANCE = new SAUUpdateBroadcastUtil();

    }

    public static SAUUpdateBroadcastUtil getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private void sendMessage(int what){
        // obtain reuses a pooled Message aimed at the handler, and sendToTarget queues it there.
        Message message = Message.obtain(SAUHandler.getInstance(), what);
        message.sendToTarget();
    }

    /**
     * One receiver is registered on two channels, and each filter only hears its own channel. Each
     * call registers the system channel again; the local registration replaces the earlier one.
     */
    public void registerSAUBroadcast(Context context){
        if(receiver == null){
            receiver = new SAUReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(SAU_DO_UPDATE_ACTION);
        // Only senders holding the named permission can reach this registration, and
        // RECEIVER_EXPORTED lets other apps deliver to it.
        context.registerReceiver(receiver, filter, "oplus.permission.OPLUS_COMPONENT_SAFE", null, Context.RECEIVER_EXPORTED);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter filterInner = new IntentFilter();
        filterInner.addAction(SAU_CHECK_UPDATE_ACTION);
        localBroadcastManager.unregisterReceiver(receiver);
        localBroadcastManager.registerReceiver(receiver,filterInner);
        QpLog.d(TAG, "register sau broadcast succeed");
    }

    public void unRegisterSAUBroadcast(Context context){
        if(receiver != null){
            // Must follow registerSAUBroadcast; Context.unregisterReceiver throws
            // IllegalArgumentException for a receiver it does not hold.
            context.unregisterReceiver(receiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            QpLog.d(TAG, "unregister sau broadcast succeed");
        }
    }

    public class SAUReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(SAU_CHECK_UPDATE_ACTION)){
                QpLog.d(TAG, "received sau check update broadcast");
                sendMessage(SAUHandler.MSG_SAU_CHECK);
            }
            if(intent.getAction().equals(SAU_DO_UPDATE_ACTION)){
                // The stored version defaults to 0. For example, broadcast 3 against stored 2
                // posts an update, while equal versions are ignored. A missing "version" extra
                // reads as 0, which is never newer than a stored value of 0 or more.
                int spVersion = SharePreferenceUtil.getInt(context, SharePreferenceUtil.SP_KEY_VERSION_CODE, 0);
                String code = intent.getStringExtra("code");
                int broadVersion = intent.getIntExtra("version", 0);
                QpLog.d(TAG, "accept sau broadcast code is: " + code + " version: " +broadVersion);
                if (broadVersion > spVersion && ((code != null) && (code.equals("DMPDICTIONARYUPDATE")))) {
                    sendMessage(SAUHandler.MSG_SAU_UPDATE);
                }
            }
        }
    }
}
