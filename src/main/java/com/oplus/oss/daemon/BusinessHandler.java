/*
 * Runs business events on one background HandlerThread through a lazily created singleton handler.
 * Messages, keyed by what codes, turn package and system broadcasts into index clean-up, setting
 * changes and provider calls. Daily, index, delete and change requests are forwarded to the index
 * provider through InnerProviderProxy under a method name. After every message, whatever its
 * outcome, the registered callback runs, so a caller can chain work behind each handled message.
 */
package com.oplus.oss.daemon;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.oplus.oss.bussiness.AutoIndexTrigger;
import com.oplus.oss.bussiness.DailyWorkScheduler;
import com.oplus.oss.common.eventtrack.AIAskEvent;
import com.oplus.oss.common.thread.BackgroundExecutor;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DMPInfo;
import com.oplus.oss.common.utils.DmpSettings;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.config.aisearch.AISearchSettingData;
import com.oplus.oss.config.aisearch.SuperBrennoSettingData;
import com.oplus.oss.provider.InnerProviderProxy;

/**
 * 外部业务事件处理器。
 *
 */

public class BusinessHandler extends Handler {

    /**
     * Package-visible so BusinessReceiver can post daily and receive messages; the other codes are
     * private constants.
     */
    static final int WHAT_DAILY = 3;
    static final int WHAT_RECEIVE = 1;

    private static final String TAG = "BusinessHandler";
    private static final int WHAT_CHANGE = 4;

    private static final int WHAT_DELETE = 5;
    private static final int WHAT_INDEX = 2;

    /**
     * Set by getInstance inside its synchronized block. It is volatile so the double-checked read
     * outside the lock sees a fully constructed handler.
     */
    public static volatile BusinessHandler instance;

    /**
     * Read once into a local in handleMessage, so clearing it between the null check and the call
     * does not affect that message.
     */
    public com.oplus.oss.daemon.Callback callback;

    public BusinessHandler(final Looper looper) {
        super(looper);
    }

    /**
     * Uses double-checked locking: the first caller starts a dedicated HandlerThread and builds
     * the handler on its Looper, since getLooper waits for the started thread. A null Looper
     * throws and leaves instance unset, so a later call tries again.
     */
    public static BusinessHandler getInstance() {
        if (instance == null) {
            synchronized (BusinessHandler.class) {
                if (instance == null) {
                    DmpLog.info(TAG, "getInstance create new object");
                    final HandlerThread handlerThread = new HandlerThread(TAG);
                    handlerThread.start();
                    final Looper looper = handlerThread.getLooper();
                    if (looper == null) {
                        DmpLog.error(TAG, "getInstance null looper");
                        throw new RuntimeException("null looper");
                    }
                    instance = new BusinessHandler(looper);
                }
            }
        }
        return instance;
    }

    public final void clearDmpExternaltIndexData(String action, String packageName) {
        DmpLog.debug(TAG, "in clearDMPExternaltIndexData action = " + action + ", packageName = " + packageName);
        if (TextUtils.isEmpty(action) || TextUtils.isEmpty(packageName)) {
            DmpLog.report(TAG, "in clearDMPExternalIndexData method, action or packageName is empty");
            return;
        }
        if (!TextUtils.equals(action, "android.intent.action.PACKAGE_DATA_CLEARED") &&
                !TextUtils.equals(action, "android.intent.action.PACKAGE_REMOVED")) {
            DmpLog.report(TAG, "in clearDMPExternalIndexData method, action is not clear or remove");
            return;
        }
        switch (packageName) {
            case "com.oneplus.note", "com.coloros.note" -> {
                OSSConfig.clearDMPIndexData(ConfigManager.getNoteResource(),
                        ConfigManager.getNoteAttachmentResource(),
                        ConfigManager.getNoteTodoResource());
            }
            case "com.oplus.aimemory" -> {
                OSSConfig.clearDMPIndexData("com.oplus.aimemory#donate_AIMemory",
                        "com.oplus.aimemory#billsDonate_Bills",
                        "com.oplus.aimemory#collectionDonate_Collection");
            }
            default -> {
            }
        }
    }

    /**
     * Forwards the bundle to the index provider authority with what as the method; an empty method
     * name or a null bundle is logged and dropped.
     */
    public final void dispatchToProvider(final String what, final Bundle bundle) {
        if (TextUtils.isEmpty(what) || bundle == null) {
            DmpLog.report(TAG, "dispatch fail: invalid params");
            return;
        }
        InnerProviderProxy.call("com.oplus.dmp.index", what, null, bundle);
        DmpLog.debug(TAG, "dispatch finish");
    }

    public void setCallback(final com.oplus.oss.daemon.Callback callback) {
        this.callback = callback;
    }

    public void clearCallback() {
        callback = null;
    }

    @Override
    public void handleMessage(final Message msg) {
        DmpLog.info(TAG, "handleMessage:" + msg.what);
        // Exceptions from any branch are logged rather than escaping the looper thread, and the
        // finally block runs the callback even when a branch returns early.
        try {
            switch (msg.what) {
                case WHAT_RECEIVE -> {
                    final Bundle extras = msg.getData();
                    String action = null;
                    String pkg = null;
                    if (extras != null) {
                        action = extras.getString("action");
                        pkg = extras.getString("package");
                    } else {
                        DmpLog.error(TAG, "handleMessage: extras is null");
                    }
                    // 处理变更
                    if ("oplus.intent.action.change.OTA_UPGRADE_END".equals(action)
                            || "oplus.intent.action.change.over.restore.end".equals(action)) {
                        // OTA-end and restore-end only nudge automatic indexing and skip every
                        // clean-up and dispatch step below.
                        AutoIndexTrigger.INSTANCE.onNewEvent();
                        return;
                    }

                    DmpLog.debug(TAG, "dmp clear data: action = " + action + " , packageName = " + pkg);

                    // 检查是否清空智能搜大模型请求记录
                    if (TextUtils.equals(action, "android.intent.action.PACKAGE_DATA_CLEARED")) {
                        SuperBrennoSettingData.clearData(pkg);
                        // For the AI unit package, two stored detection settings are also removed.
                        if ("com.oplus.aiunit".equals(pkg)) {
                            DmpSettings.remove("detectData_full_search_llm");
                            DmpSettings.remove("detectData_ai_text_embedding");
                        }
                    }
                    // 按包名清除对应的索引数据
                    clearDmpExternaltIndexData(action, pkg);
                    // When this app's own data was cleared, the daily alarm is rescheduled, the
                    // ask switch is turned off and nothing is dispatched. A null pkg never matches
                    // here.
                    Context context = ContextUtils.getContext();
                    if (TextUtils.equals(action, "android.intent.action.PACKAGE_DATA_CLEARED") &&
                            context.getPackageName().equals(pkg)) {
                        DailyWorkScheduler.scheduleDailyAlarm(true);
                        AISearchSettingData.INSTANCE.setAskEnable(context, false);
                        return;
                    }
                    // Every other receive event reaches the provider once here, before the
                    // file-manager filter.
                    dispatchToProvider("onReceive", extras);
                    DmpLog.debug(TAG, "handleMessage : action = " + action + " , packageName = " + pkg);
                    // Only the two file-manager packages continue past this point.
                    if (!TextUtils.equals(pkg, "com.coloros.filemanager") &&
                            !TextUtils.equals(pkg, "com.oneplus.filemanager")) {
                        DmpLog.info(TAG, "not file manager apk");
                        return;
                    }
                    if (TextUtils.equals(action, "android.intent.action.PACKAGE_DATA_CLEARED") ||
                            TextUtils.equals(action, "android.intent.action.PACKAGE_REMOVED") ||
                            TextUtils.equals(action, "android.intent.action.PACKAGE_REPLACED") ||
                            TextUtils.equals(action, "android.intent.action.PACKAGE_ADDED")) {
                        DmpLog.debug(TAG, "entry call file manager provider");
                        // The file manager's sync call runs on the background executor, so this
                        // handler thread does not wait for it.
                        BackgroundExecutor.getExecutor().execute(() -> {
                            DmpLog.debug(TAG, "call file manager provider");
                            InnerProviderProxy.call("com.coloros.filemanager.sceneservice.ability.appswitch",
                                    "syncIndexData");
                        });
                    }
                    if (TextUtils.equals(action, "oplus.intent.action.MULTI_APP_PACKAGE_REMOVED") ||
                            TextUtils.equals(action, "oplus.intent.action.MULTI_APP_RENAME") ||
                            TextUtils.equals(action, "oplus.intent.action.MULTI_APP_CONFIG_CHANGED") ||
                            TextUtils.equals(action, "oplus.intent.action.MULTI_APP_PACKAGE_ADDED")) {
                        DmpLog.debug(TAG, "entry call local app provider");
                        dispatchToProvider("onReceive", extras);
                    }
                }
                case WHAT_INDEX -> {
                    // Index requests run the daily task and then rearrange, both with the same
                    // message bundle.
                    dispatchToProvider("dailyTask", msg.getData());
                    dispatchToProvider("rearrange", msg.getData());
                }
                case WHAT_DAILY -> {
                    // Daily requests only rearrange. Where AI ask is supported, they then report
                    // the ask switch state, using "not support" when reading it throws.
                    dispatchToProvider("rearrange", msg.getData());
                    if (DMPInfo.getInstance().isAiAskSupported()) {
                        String askEnable;
                        try {
                            askEnable = String.valueOf(AISearchSettingData.INSTANCE.askEnable(ContextUtils.getContext()));
                        } catch (Exception e) {
                            askEnable = "not support";
                        }
                        AIAskEvent.Companion.traceButtonStatus(askEnable);
                    }
                }
                case WHAT_DELETE ->
                        dispatchToProvider("onDelete", msg.getData());
                case WHAT_CHANGE ->
                        dispatchToProvider("onChange", msg.getData());
                default ->
                        DmpLog.info(TAG, "handleMessage, unknown: " + msg.what);
            }
        } catch (Exception e) {
            DmpLog.error(TAG, e.toString());
        } finally {
            final com.oplus.oss.daemon.Callback current = callback;
            if (current != null) {
                current.execute();
            }
        }
    }

}
