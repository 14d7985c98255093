/*
 * Registers the main process's receivers, content observers and daily scheduling as one startup
 * stage marked necessary, so a false result here fails the overall startup. In other processes it
 * registers nothing and still returns true. Only an empty process name, a SecurityException or a
 * checked exception yields false. Any other RuntimeException is logged and rethrown out of init.
 */
package com.oplus.oss.initialization;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import com.oplus.oss.bussiness.DailyWorkScheduler;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.ProcessUtils;
import com.oplus.oss.config.rus.LocalAppSynonymsReceiver;
import com.oplus.oss.config.rus.RUSReceiver;
import com.oplus.oss.daemon.DaemonCompat;
import com.oplus.oss.enginecore.exception.NormalException;
import com.oplus.oss.enginecore.searchengine.aisearch.cloudsearch.CloudSearchResourceRegistry;
import com.oplus.oss.util.TravelCollectionUtil;

/**
 * ComponentsInit ：主要初始化业务模块：
 * 包括
 * 广播接收器及内容观察者注册
 * 每日计划任务
 */
public class ComponentsInitTask implements InitTask {

    /**
     * Resolved once when the class loads; its string form is registered with DaemonCompat in init.
     */
    private static final String CUSTOMIZE_EDIT_URI = Settings.Secure.getUriFor("app_name_customize_edit_time").toString();

    private static final String TAG = "InitComponents";

    @Override
    public boolean init() {
        DmpLog.info(TAG, "initBizModules start");
        try {
            String processName = ProcessUtils.getProcessName();
            // An empty name fails the stage before anything is scheduled or registered.
            if (TextUtils.isEmpty(processName)) {
                DmpLog.report(TAG, "initBizModules by empty process name.");
                return false;
            }

            Context context = ContextUtils.getContext();
            DmpLog.info(TAG, "initBizModules, in process: " + processName);
            if (ContextUtils.isMainProcess()) {
                //计划任务
                DailyWorkScheduler.scheduleDailyAlarm(false);
                RUSReceiver.register();
                LocalAppSynonymsReceiver.register();

                DaemonCompat.checkDaemonCompat(context);
                DaemonCompat.registerContentObserver(CUSTOMIZE_EDIT_URI);

                // Both branches name the same three URIs, so each run of init leaves the travel
                // observers in line with the current support flag: registered when supported and
                // unregistered otherwise.
                if (TravelCollectionUtil.isTravelCollectionSupported()) {
                    DaemonCompat.registerContentObserver("content://com.oplus.sceneservice.data.center/train");
                    DaemonCompat.registerContentObserver("content://com.oplus.sceneservice.data.center/flight?isIgnoredBind=true");
                    DaemonCompat.registerContentObserver("content://com.oplus.sceneservice.provider.data_collect/hotel");
                } else {
                    DaemonCompat.unregisterContentObserver("content://com.oplus.sceneservice.data.center/train");
                    DaemonCompat.unregisterContentObserver("content://com.oplus.sceneservice.data.center/flight?isIgnoredBind=true");
                    DaemonCompat.unregisterContentObserver("content://com.oplus.sceneservice.provider.data_collect/hotel");
                }
                // mult app scene
                DaemonCompat.registerBroadcast("oplus.intent.action.MULTI_APP_PACKAGE_ADDED");
                DaemonCompat.registerBroadcast("oplus.intent.action.MULTI_APP_PACKAGE_REMOVED");
                DaemonCompat.registerBroadcast("oplus.intent.action.MULTI_APP_RENAME");
                DaemonCompat.registerBroadcast("oplus.intent.action.MULTI_APP_CONFIG_CHANGED");
                DaemonCompat.registerBroadcast(Intent.ACTION_LOCALE_CHANGED);
                // Both the prefixed and the platform package actions are registered, covering
                // package add, remove and replace from either source.
                DaemonCompat.registerBroadcast("oplus.intent.action.PACKAGE_ADDED");
                DaemonCompat.registerBroadcast("oplus.intent.action.PACKAGE_REMOVED");
                DaemonCompat.registerBroadcast("oplus.intent.action.PACKAGE_REPLACED");
                DaemonCompat.registerBroadcast(Intent.ACTION_PACKAGE_ADDED);
                DaemonCompat.registerBroadcast(Intent.ACTION_PACKAGE_REPLACED);
                DaemonCompat.registerBroadcast(Intent.ACTION_PACKAGE_REMOVED);

                // Runs only after every registration above, so if an earlier call throws, the
                // daily job and cloud resources are not set up.
                DailyWorkScheduler.scheduleDailyJob();
                CloudSearchResourceRegistry.INSTANCE.initResources();
            } else {
                DmpLog.info(TAG, "initBizModules, no business process: " + processName);
            }
            return true;
        } catch (SecurityException e) {
            DmpLog.error(TAG, "initBizModules throw SecurityException: " + e.getMessage());
        } catch (RuntimeException e) {
            DmpLog.error(TAG, "initBizModules failed, RuntimeException: " + e.getMessage());
            throw e;
        } catch (Exception e) {
            NormalException exception = new NormalException(e, 13009);
            BuriedManager.getInstance().submit(BuriedModel.createUnknownExceptionEvent(exception, "Unknown initialize error"));
        }
        DmpLog.info(TAG, "initBizModules failed");
        return false;
    }

    @Override
    public boolean isNecessary() {
        return true;
    }
}
