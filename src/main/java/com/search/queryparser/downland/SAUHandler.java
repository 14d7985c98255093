/*
 * A single Handler bound to its own background HandlerThread, so SAU work runs off the main
 * thread. SAUUpdateBroadcastUtil posts MSG_SAU_CHECK and MSG_SAU_UPDATE here, and the looper
 * handles them one at a time in order. A check builds a fresh DownLandUtil, initialises it and
 * asks the agent for updates. An update reloads resources from the SAU path through
 * EnResourceManager.
 */
package com.search.queryparser.downland;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.search.queryparser.init.EnResourceManager;
import com.search.queryparser.utils.ContextUtils;
import com.search.queryparser.utils.QpLog;

public class SAUHandler extends Handler {
    private static final String TAG = "SAUHandler";
    public static final int MSG_SAU_CHECK = 0;
    public static final int MSG_SAU_UPDATE = 1;
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built handler to
     * other threads.
     */
    private static volatile SAUHandler sInstance;

    private SAUHandler(Looper looper) {
        super(looper);
    }

    public static SAUHandler getInstance() {
        if (sInstance == null) {
            synchronized (SAUHandler.class) {
                if (sInstance == null) {
                    QpLog.d(TAG, "getInstance create new object");
                    HandlerThread handlerThread = new HandlerThread("SAUHandler");
                    handlerThread.start();
                    // getLooper waits until the started thread has prepared its looper, and
                    // returns null only if the thread is not alive.
                    Looper looper = handlerThread.getLooper();
                    if (looper == null) {
                        QpLog.e(TAG, "getInstance null looper");
                        throw new RuntimeException("null looper");
                    }
                    sInstance = new SAUHandler(looper);
                }
            }
        }
        return sInstance;
    }

    @Override
    public void handleMessage(Message msg) {
        QpLog.d(TAG, "handleMessage:" + msg.what);
        // Any exception is logged here so one bad message does not stop the looper thread.
        try {
            switch (msg.what) {
                case MSG_SAU_CHECK:
                    startRequestDownland();
                    break;
                case MSG_SAU_UPDATE:
                    startUpdate();
                    break;
                default:
                    QpLog.d(TAG, "handleMessage, unknown: " + msg.what);
                    break;
            }
        } catch (Exception e) {
            QpLog.e(TAG, e.toString());
        }
    }

    //SAU check
    private void startRequestDownland() {
        // A new DownLandUtil and observer are built for every check message.
        final DownLandUtil downLandUtil = new DownLandUtil();
        downLandUtil.init(ContextUtils.getContext());
        downLandUtil.requestCheck();
        QpLog.d(TAG, "sau request action is succeed");
    }

    //SAU download finish
    private void startUpdate() {
        EnResourceManager.getInstance().loadDataFromSAUPath(ContextUtils.getContext());
        QpLog.d(TAG, "sau new version replace succeed");
    }
}
