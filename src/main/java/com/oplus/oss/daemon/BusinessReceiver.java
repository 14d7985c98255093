/*
 * Receives business broadcasts, ignores them when storage is low, and handles each one on a
 * background executor. A start-alarm action schedules the daily job, sends a local update-check
 * broadcast and posts a daily message. An init-index action starts automatic indexing. Any other
 * action is packed with its package name into a receive message for BusinessHandler, posted only
 * on older OS releases.
 */
package com.oplus.oss.daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.oplus.os.OplusBuild;
import com.oplus.oss.bussiness.AutoIndexTrigger;
import com.oplus.oss.bussiness.DailyWorkScheduler;
import com.oplus.oss.common.thread.BackgroundExecutor;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.Version;
import com.oplus.oss.enginecore.storageengine.utils.StorageUtils;
import com.oplus.oss.initialization.AppInitializer;

/**
 * 外部业务广播接收器。
 *
 */

public class BusinessReceiver extends BroadcastReceiver {

    public final void handleIntent(final Intent intent, final Context context) {
        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            DmpLog.error("BusinessReceiver", "handleIntent null action");
            return;
        }
        Bundle bundle = new Bundle();
        DmpLog.info("BusinessReceiver", "handleBroadcast:" + action);
        switch (action) {
            case "com.oplus.dmp.action.START_ALARM" -> {
                DailyWorkScheduler.scheduleDailyJob();
                sendCheckUpdateBroadcast(context);
                sendMessage(BusinessHandler.WHAT_DAILY, bundle);
            }
            case "com.oplus.dmp.action.INIT_INDEX" ->
                // 触发初始化索引
                    AutoIndexTrigger.INSTANCE.tryInitIndex();
            default -> {
                bundle.putString("action", action);
                // For package broadcasts the data URI has the form package:name, so the
                // scheme-specific part is the package name; an empty part leaves the key unset.
                if (intent.getData() != null) {
                    String pkg = intent.getData().getSchemeSpecificPart();
                    if (!TextUtils.isEmpty(pkg)) {
                        bundle.putString("package", pkg);
                    }
                }
                sendIfLegacyOs(BusinessHandler.WHAT_RECEIVE, bundle);
            }
        }
    }

    /**
     * The intent may be null here because onReceive passes it through unchecked; then only the
     * availability check and the end log run.
     */
    public final void processReceive(String action, Intent intent, Context context) {
        AppInitializer.getInstance().isAppAvailable("receiver", action);
        if (intent != null) {
            handleIntent(intent, context);
        }
        DmpLog.info("BusinessReceiver", "onReceive end");
    }

    public final void sendCheckUpdateBroadcast(Context context) {
        Intent intent = new Intent("com.search.queryparser.downland.SAUCheckUpdateReceiver.send");
        intent.setPackage(context.getPackageName());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Posts only when the OplusBuild release compares at or below 13.0.0 by Version; on newer
     * releases the message is dropped.
     */
    public final void sendIfLegacyOs(final int what, final Bundle bundle) {
        final String version = OplusBuild.VERSION.RELEASE;
        if (new Version(version).compareTo(new Version("13.0.0")) <= 0) {
            sendMessage(what, bundle);
        }
    }

    public final void sendMessage(final int what, final Bundle bundle) {
        // Obtaining the message through getInstance creates the handler thread on first use, and
        // sendToTarget queues the message there, so it is handled after this method returns.
        final Message message = Message.obtain(BusinessHandler.getInstance(), what);
        message.setData(bundle);
        message.sendToTarget();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        DmpLog.info("BusinessReceiver", "onReceive business broadcast");
        // 存储空间不足时不处理
        if (StorageUtils.isLowStorageCached()) {
            DmpLog.info("BusinessReceiver", "onReceive was ignored because available storage is not enough");
            return;
        }

        // Only the action is read on the receiver's thread; the rest moves to the background
        // executor so onReceive returns quickly.
        final String action = intent == null ? null : intent.getAction();
        BackgroundExecutor.getExecutor().execute(() -> processReceive(action, intent, context));
    }

}
