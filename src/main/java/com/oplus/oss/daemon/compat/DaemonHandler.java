/*
 * Runs broadcast work for the compat daemon on its own background thread and forwards it to the
 * index provider. getInstance lazily creates one handler on a dedicated HandlerThread.
 * DaemonReceiver posts intents to it, and handleMessage turns each intent into a provider call.
 */
package com.oplus.oss.daemon.compat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.provider.InnerProviderProxy;

/** @Description 为了兼容处理，handler类 */
public class DaemonHandler extends Handler {
    public static volatile DaemonHandler instance;

    public DaemonHandler(Looper looper) {
        super(looper);
    }

    public static DaemonHandler getInstance() {
        // Double-checked locking on the volatile field starts the thread only once.
        // HandlerThread.getLooper waits until the looper is ready and returns null only if the
        // thread is not alive, which is treated as fatal.
        if (instance == null) {
            synchronized (DaemonHandler.class) {
                if (instance == null) {
                    DmpLog.info("DaemonHandler", "getInstance create new object");
                    HandlerThread handlerThread = new HandlerThread("DaemonHandler");
                    handlerThread.start();
                    Looper looper = handlerThread.getLooper();
                    if (looper == null) {
                        DmpLog.error("DaemonHandler", "getInstance null looper");
                        throw new RuntimeException("null looper");
                    }
                    instance = new DaemonHandler(looper);
                }
            }
        }
        return instance;
    }

    @Override
    public void handleMessage(Message msg) {
        DmpLog.info("DaemonHandler", "handleMessage:" + msg.what);
        try {
            // Codes 1 and 3 are handled alike; 3 is what DaemonReceiver uses for delayed package
            // events. Other codes are ignored, and exceptions, including RemoteException from the
            // provider call, are logged, not rethrown.
            switch (msg.what) {
                case 1:
                case 3:
                    handleBroadcast(msg.obj);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            DmpLog.error("DaemonHandler", e.toString());
        }
    }

    public final void handleBroadcast(Object param) throws RemoteException {
        if (!(param instanceof Intent)) {
            DmpLog.error("DaemonHandler", "handleBroadcast invalid intent:" + param);
            return;
        }
        Intent intent = (Intent) param;
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            DmpLog.error("DaemonHandler", "handleBroadcast null action");
            return;
        }
        Bundle bundle = new Bundle();
        DmpLog.info("DaemonHandler", "handleBroadcast:" + action);
        String method;
        // The alarm action becomes a rearrange call with an empty bundle; every other action
        // becomes onReceive carrying the action and, when the intent has data, the package name.
        // Example: data package:com.example.app yields com.example.app.
        switch (action) {
            case "com.oplus.dmp.action.START_ALARM":
                method = "rearrange";
                break;
            default:
                bundle.putString("action", action);
                if (intent.getData() != null) {
                    String pkgName = intent.getData().getSchemeSpecificPart();
                    if (!TextUtils.isEmpty(pkgName)) {
                        bundle.putString("package", pkgName);
                    }
                }
                method = "onReceive";
                break;
        }
        InnerProviderProxy.callWithRemoteException("com.oplus.dmp.index", method, null, bundle);
    }
}
