/*
 * Process-wide singleton that drives startup. onAppStarted, in the main process only, bumps the
 * crash counter, takes a keep-alive hold and starts StartInitEngine. The engine's callback,
 * onInitFinished, stores the result, opens the latch, reports per-stage timings and releases the
 * hold. isAppAvailable and waitForAppReady block on that latch for at most eight seconds. appReady
 * stays null until the callback runs, which is how waiters tell an unfinished init from a failed
 * one. A separate semaphore of twenty permits is handed out by acquirePermit and releasePermit.
 */
package com.oplus.oss.initialization;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.oplus.oss.bussiness.framework.DmpWorkStateMonitor;
import com.oplus.oss.common.ai.AISearchIndexDispatcher;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.scene.SystemLoadMonitor;
import com.oplus.oss.common.system.FrozenHelper;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DMPInfo;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.rus.RUSReceiver;
import com.oplus.oss.testmode.TestModeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppInitializer:
 * 该类负责对App初始化，需要初始化的以InitTask为基类的类通过StartInitEngine进行异步加载初始化，完成后执行StartInitEngine中的回调方法
 */
public class AppInitializer {
    private static final String TAG = "AppInitializer";
    private static final int INIT_WAIT_TIMEOUT_SECONDS = 8;
    private static final int MAX_INIT_COUNT = 20;
    private static final AppInitializer INSTANCE = new AppInitializer();

    private final CrashChecker crashChecker = new CrashChecker();
    private final CountDownLatch initLatch = new CountDownLatch(1);
    /**
     * Every acquirePermit must be matched by a releasePermit, otherwise the available count stays
     * lowered.
     */
    private final Semaphore permits = new Semaphore(MAX_INIT_COUNT);

    /**
     * Null means the engine has not reported yet; it is assigned in onInitFinished.
     */
    private AtomicBoolean appReady = null;
    private StartInitEngine initEngine = new StartInitEngine(null);
    /**
     * Holds the start timestamp until onInitFinished replaces it with the elapsed milliseconds.
     */
    private long initStartTime = -1;

    /**
     * Only the first isAppAvailable call fills bootReason and caller; both are added to the timing
     * report.
     */
    private String bootReason = null;
    private String caller = null;

    public static AppInitializer getInstance() {
        return INSTANCE;
    }

    /**
     * 获取DMP是否加载完成 ，如果没有加载好会进行超时等待
     *
     * @return 是否加载完成
     */
    public boolean waitForAppReady() {
        // Once set, the stored result is returned without waiting.
        if (appReady != null) {
            return appReady.get();
        }

        try {
            // The boolean returned by await is ignored; whether it timed out or completed, the
            // null check below decides.
            initLatch.await(INIT_WAIT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            DmpLog.errorWithThrowable(TAG, "init wait exception : ", e);
            return false;
        }

        if (appReady == null) {
            DmpLog.error(TAG, "when get status by waiting , but init stage don't complete");
            return false;
        }

        DmpLog.info(TAG, "get app status success,when get status by waiting");
        return appReady.get();
    }

    /**
     * 是否app加载启动完成
     *
     * @return 是否完成
     */
    public boolean isAppAvailable(String bootReason, String caller) {
        DmpLog.info(TAG, "isAppAvailable for " + bootReason + ", caller: " + caller);
        boolean isAvailable;

        if (this.bootReason == null) {
            this.bootReason = bootReason;
            this.caller = caller;
        }
        // A null caller or the listed caller only needs init to be done. Any other caller also
        // needs isMetisInstalled, so if init is done but that package is missing, it gets false
        // and a failure event.
        if ("com.oplus.aimemory".equals(caller) || caller == null) {
            isAvailable = waitForAppReady();
        } else {
            isAvailable = waitForAppReady() && isMetisInstalled();
        }
        if (!isAvailable) {
            String reportMessage = "App not available, bootReason:" + bootReason + ", caller:" + caller;
            BuriedManager.getInstance().submit(BuriedModel.createCodedEvent(109,
                    -1, reportMessage, null, null, null));
        }
        return isAvailable;
    }

    public final boolean isMetisInstalled() {
        try {
            PackageInfo packageInfo = ContextUtils.getContext().getPackageManager().
                    getPackageInfo("com.oplus.metis", PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    public void onDestroy() {
        if (ContextUtils.isMainProcess()) {
            DmpLog.info(TAG, "destroy, in primary process");
            RUSReceiver.unregister();
        }
    }

    /**
     * AppInitializer 启动的入口方法，DMPApplication会调用该方法进行初始化
     */
    public void onAppStarted() {
        DmpLog.info(TAG, "onAppStarted init in");
        // Other processes never start the engine, so their waits here time out and return false.
        if (ContextUtils.isMainProcess()) {
            //加防护保活
            FrozenHelper.getInstance().requestKeepProtection(ContextUtils.getContext(), "init");

            //异常保护
            crashChecker.onAppStarted();

            initStartTime = System.currentTimeMillis();
            // onInitFinished is called on the worker thread that finishes the last stage.
            initEngine.start(AppInitializer.this::onInitFinished);
            SystemLoadMonitor.init();
            DmpWorkStateMonitor.INSTANCE.observeWork();
            DmpLog.debug(TAG, "test mode " + TestModeManager.getInstance().isEnabled());
        }
    }

    public final void onInitFinished(boolean result) {
        // Assigned before countDown, so a thread released by the latch sees a non-null value.
        appReady = new AtomicBoolean(result);
        initLatch.countDown();
        DmpLog.info(TAG, "onInitFinished:" + result);

        try {
            if (null != initEngine && null != initEngine.getNodes()) {
                // E.g. a start at 1000 and a finish at 1800 leaves 800, which becomes the first
                // entry, under costTotalTime.
                initStartTime = System.currentTimeMillis() - initStartTime;
                List<String> workTags = new ArrayList<>();
                workTags.add("costTotalTime");
                List<Long> workCostTimes = new ArrayList<>(); //record time cost of all task
                workCostTimes.add(initStartTime);
                // Then one name and cost per stage, in StartInit declaration order, because the
                // nodes were built from values().
                for (StartInitEngine.WorkNode workNode : initEngine.getNodes()) {
                    InitTask task = workNode.getTask();
                    String key = workNode.getStage().name();
                    workTags.add(key);
                    workCostTimes.add(task.getCostTime());
                }

                JSONObject msgJson = new JSONObject();
                msgJson.put("workTags", workTags);
                msgJson.put("workCostTimes", workCostTimes);
                msgJson.put("bootReason", bootReason);
                msgJson.put("caller", caller);
                String msg = msgJson.toString();
                DmpLog.debug(TAG, "init cost time msg : " + msg);
                BuriedManager.getInstance().submit(BuriedModel.createCodedEvent(108,
                        1, msg, null, null, null));
            }
            if (DMPInfo.getInstance().isSellMode()) {
                AISearchIndexDispatcher.INSTANCE.dispatchVectorizeWork("FOREGROUND_WORK");
            }
        } catch (JSONException e) {
            DmpLog.error(TAG, "json fail , e :" + e.getMessage());
        } finally {
            initEngine = null;
            crashChecker.onInitFinished();
            FrozenHelper.getInstance().releaseKeepProtection(ContextUtils.getContext(), "init");
        }
    }

    public void acquirePermit() throws InterruptedException {
        DmpLog.debug(TAG, "before acquire permits  info = " + describePermits());
        // Blocks until a permit is free; an interrupt propagates without taking one.
        permits.acquire();
        DmpLog.debug(TAG, "after acquire permits  info = " + describePermits());
    }

    public void releasePermit() {
        permits.release();
        DmpLog.debug(TAG, "release permits info = " + describePermits());
    }

    public String describePermits() {
        return "available permits : " + permits.availablePermits() +
                " , queue thread length : " + permits.getQueueLength();
    }

}
