/*
 * Routes an index task, named by a method and an optional resource, to the works configured for
 * each target resource, and schedules them through a per-resource WorkScheduler. dispatchWork is
 * the entry point: it checks storage, resource membership, validity and the freeze flag, and
 * cancels stale work once. Then, under the class lock, it picks the targets by method: broadcast
 * action, content URI, all resources, or the single named resource. dispatchToResource asks each
 * configured Work whether it may be created. It schedules unchained works one by one and chained
 * works together, and records every outcome through WorkStatusMonitor, reportEvent and BuriedModel
 * logs. The static configManager and the clearPending and freezeWork flags are shared by all of
 * these paths.
 */
package com.oplus.oss.bussiness.framework;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.work.WorkManager;

import com.oplus.oss.bussiness.framework.workmanager.UniqueWorkNameChecker;
import com.oplus.oss.bussiness.framework.workmanager.WorkManagerFactory;
import com.oplus.oss.bussiness.framework.workmanager.WorkScheduler;
import com.oplus.oss.common.checker.DispatchCheckerFactory;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.DmpSettings;
import com.oplus.oss.common.utils.ParcelUtils;
import com.oplus.oss.common.utils.PowerUtils;
import com.oplus.oss.common.utils.TimeUtils;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.WorkConfig;
import com.oplus.oss.config.work.Event;
import com.oplus.oss.config.work.Work;
import com.oplus.oss.enginecore.exception.NormalException;
import com.oplus.oss.enginecore.indexengine.FullIndexManager;
import com.oplus.oss.enginecore.indexengine.IndexProgressHelper;
import com.oplus.oss.enginecore.indexengine.event.IndexEventManager;
import com.oplus.oss.enginecore.indexengine.event.InternalIndexEvent;
import com.oplus.oss.enginecore.searchengine.explainvalue.SettingsCursorUtil;
import com.oplus.oss.enginecore.storageengine.utils.StorageUtils;
import com.oplus.oss.util.DebugLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatches index works to the configured resources according to the method.
 */
public class Dispatcher {

    private static final String TAG = "Dispatcher";

    /**
     * For the gallery resource, a work that fails to be created under one of these methods stops
     * the remaining works of the same event (see shouldContinue).
     */
    public static final List<String> galleryWriteMethods = Arrays.asList("update", "updateFiles", "addFiles", "add");

    /**
     * Volatile so the unlocked first check in clearWorks sees the reset made under the lock. It
     * stays true until one full cancellation succeeds, so that cancellation runs at most once per
     * Dispatcher instance.
     */
    public volatile boolean clearPending = true;

    /**
     * While true, dispatchWork returns 7 before clearing or scheduling anything.
     */
    public boolean freezeWork = false;

    /**
     * Read by static helpers such as addWork and isResourceBlocked, set when the class loads.
     */
    public static ConfigManager configManager = ConfigManager.getInstance();

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * guarantees the shared Dispatcher is built exactly once.
     */
    public static class InstanceHolder {
        public static final Dispatcher instance = new Dispatcher();

        public static Dispatcher getInstance() {
            return instance;
        }
    }

    /**
     * Each construction reassigns the static configManager, so every Dispatcher refreshes the
     * reference the static helpers use.
     */
    public Dispatcher() {
        initConfig();
    }

    public static Dispatcher getInstance() {
        return InstanceHolder.getInstance();
    }

    public static void initConfig() {
        configManager = ConfigManager.getInstance();
    }

    public static boolean isResourceBlocked(final String resource) {
        return configManager.isResourceBlocked(resource);
    }

    /**
     * An empty resource is accepted only for the five fan-out methods, each handled by its own
     * case in dispatchWork. A named resource must have a configured id other than -1. Example:
     * ("initResource", "") gives false, so dispatchWork returns 2.
     */
    public static boolean isValidDispatch(final String method, final String resource) {
        if (TextUtils.isEmpty(resource)) {
            return TextUtils.equals(method, "onChange") || TextUtils.equals(method, "onDelete") ||
                    TextUtils.equals(method, "onReceive") || TextUtils.equals(method, "dailyTask") ||
                    TextUtils.equals(method, "rearrange");
        }
        return configManager.getResourceId(resource) != -1;
    }

    /**
     * 仅对 gallery 资源的写入类接口，在任务未创建成功时中断后续任务
     * @param resource        资源名称
     * @param method          任务触发接口名，如“initResource”
     * @param isCreateSuccess 任务是否创建成功
     * @return true         任务需要继续处理
     *         false        任务不需要继续处理
     */
    public final boolean shouldContinue(final String resource, final String method, boolean isCreateSuccess) {
        // resource must be non-null. Example: ("gallery", "add", false) gives false and the work
        // loop breaks; ("settings", "add", false) and ("gallery", "initResource", false) give
        // true.
        return isCreateSuccess || !resource.equals("gallery") ||
                !galleryWriteMethods.contains(method);
    }

    /**
     * Clear all pending tasks.
     */
    public final void clearWorks() {
        // Fast path without the lock once clearing has succeeded; the flag is checked again inside
        // the lock so two racing callers do not both cancel.
        if (!clearPending) {
            DmpLog.debug(TAG, "clear work has been done, skip");
            return;
        }
        // Uses the same monitor as the dispatch switch in dispatchWork.
        synchronized (Dispatcher.class) {
            try {
                if (clearPending) {
                    DmpLog.info(TAG, "need clear all work");
                    WorkManager workManager = WorkManager.getInstance(ContextUtils.getContext());
                    // Cancels four named unique work chains, then whatever the factory tracks.
                    workManager.cancelUniqueWork("recorder");
                    workManager.cancelUniqueWork("gallery");
                    workManager.cancelUniqueWork("settings");
                    workManager.cancelUniqueWork("file");
                    WorkManagerFactory.cancelAllWork();
                    // The flag is cleared only after every cancel call returned. If one throws,
                    // the exception is rethrown with the flag still true, so the next dispatch
                    // retries.
                    clearPending = false;
                    DmpLog.info(TAG, "clear all work done");
                }
            } catch (Exception ex) {
                DmpLog.error(TAG, "clear work fail, exception:" + ex);
                throw ex;
            }
        }
    }

    /**
     * 定时任务分发接口。
     * @param method   任务触发接口名，如“initResource”
     * @param resource 资源名称
     * @param extras   接口透传参数
     * @return 分发结果
     */
    public final int dispatchDaily(String method, String resource, Bundle extras) {
        /* Check if all index rebuilt or not */
        configManager.checkAllIndexRebuild();

        try {
            // The counter is reported only when non-zero and then reset to 0, so each accumulated
            // count is submitted once. A JSON failure is logged and the daily dispatch still goes
            // ahead.
            int appStartNumber = DmpSettings.getInt("app_start_number_key", 0);
            if (appStartNumber != 0) {
                JSONObject info = new JSONObject();
                info.put("count", appStartNumber);
                BuriedManager.getInstance().submit(BuriedModel.createDailyTaskEvent(info.toString()));
                DmpSettings.setInt("app_start_number_key", 0);
            }
        } catch (JSONException jex) {
            DmpLog.errorWithThrowable(TAG, "upload app start count happen error : ", jex);
        }

        return dispatchToResourceList(method, resource, extras);
    }

    /**
     * 将当前任务分发给所有的资源
     * @param method   任务触发接口名，如“initResource”
     * @param resource 资源名称
     * @param extras   接口透传参数
     * @return 分发结果
     */
    public final int dispatchToResourceList(String method, String resource, Bundle extras) {
        // With an empty resource the task fans out to every configured resource; otherwise it goes
        // only to the named one.
        return dispatchToMultiResourceIfNull(method, resource, extras, configManager.getResourceList());
    }

    /**
     * 将当前任务分发给资源列表中的所有资源
     * @param method       任务触发接口名，如“initResource”
     * @param extras       接口透传参数
     * @param resourceList 分发的资源列表
     * @return 0 任务分发完成
     */
    public final int dispatchToMultiResource(String method, Bundle extras, List<String> resourceList) {

        DmpLog.info(TAG, "dispatchToMultiResource, method: " + method + ", extras: " + extras
                + ", resourceList: " + resourceList);

        // A null extras or empty list returns 0, the same value as a completed dispatch.
        if (extras == null) {
            DmpLog.report(TAG, "dispatchToMultiResource invalid param, extras is null");
            return 0;
        }

        if (resourceList == null || resourceList.size() == 0) {
            DmpLog.report(TAG, "dispatchToMultiResource invalid param, resourceList is empty");
            return 0;
        }

        // The "dmp" entry is always skipped. Each other resource's own result code is discarded,
        // so this method returns 0 whenever it gets past the parameter checks.
        for (String oneResource : resourceList) {
            if (!TextUtils.equals(oneResource, "dmp")) {
                if (TextUtils.equals(oneResource, "settings")) {
                    //prevent that send onReceive method to settings when unrelated package is added or removed
                    String action = extras.getString("action");
                    String packageName = extras.getString("package");

                    // Filtering applies only when both action and package are present. A settings
                    // event without them is dispatched unfiltered.
                    if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(packageName)) {
                        if (!isPackageRelated(action, packageName)) {
                            DmpLog.debug(TAG, "onReceive app that is not related to settings, app: " + packageName);
                            continue;
                        }
                    }
                }
                dispatchToResource(method, oneResource, extras);
            }
        }
        return 0;
    }

    /**
     * 若 resource 为空，将当前任务分发给资源列表中的所有资源，否则将任务分发给 resource 资源。
     * @param method       任务触发接口名，如“initResource”
     * @param resource     资源名称
     * @param extras       接口透传参数
     * @param resourceList 分发的资源列表
     * @return 分发结果
     */
    public final int dispatchToMultiResourceIfNull(String method, String resource, Bundle extras, List<String> resourceList) {
        if (DmpLog.isApkInDebug()) {
            DmpLog.info(TAG, "dispatchToMultiResourceIfNull, method: " + method + ", extras: " + extras);
        }
        // An empty or null resource selects fan-out over resourceList; otherwise resourceList is
        // ignored.
        if (TextUtils.isEmpty(resource)) {
            return dispatchToMultiResource(method, extras, resourceList);
        } else {
            return dispatchToResource(method, resource, extras);
        }
    }

    /**
     * 探测是否符合业务，若符合业务则分发任务给 resource 资源。
     * @param method   任务触发接口名，如“initResource”
     * @param resource 资源名称
     * @param extras   接口透传参数
     * @return 0 任务分发完成
     *         1 任务被限制而未创建
     *         2 任务分发被参数错误限制，如 resource 或 method 配置有误
     *         4 任务分发因系统处于低电量而被取消
     *         5 资源被屏蔽
     *         6 资源预检查失败
     */
    public final int dispatchToResource(String method, String resource, Bundle extras) {
        // Codes 2 and 6 return before any work is evaluated. Otherwise the result is ret from the
        // loop below.
        DmpLog.debug(TAG, "hit " + resource + " here, method[" + method + "]");
        //step1:read config file, then query work config by resource name;
        WorkConfig config = configManager.getWorkConfig(resource);
        if (config == null) {
            DmpLog.report(TAG, "dispatchToResource invalid param method[" + method + "], resource[" + resource + "]");
            return 2;
        }

        //step2:read works by method;
        Event event = config.getEvent(method);
        if (event == null) {
            DmpLog.report(TAG, "dispatchToResource invalid param method[" + method + "], resource[" + resource + "]");
            return 2;
        }

        //Add here to filter capability
        if (!DispatchCheckerFactory.INSTANCE.createChecker(resource).canDispatch(resource)) {
            DmpLog.report(TAG, "resource: [" + resource + "] pre check failed");
            return 6;
        }

        // ORed with each evaluated work's isCreateSuccess; it decides only the initResource event
        // near the end.
        boolean isCreateSuccess = false;

        // Holds the last value assigned in the loop, so a later work can overwrite an earlier one.
        // Example: the first work is rejected with code 2, so ret becomes 1; the second is created
        // unchained and addWork returns 0, so the method returns 0.
        int ret = 0;

        // Chained works are only collected here and scheduled together after the loop in one
        // addWorks call.
        List<Work> chainedWorks = new ArrayList<>();

        List<Work> works = event.getWorks();
        // Three parallel arrays: entry i of names, create and reason all describe the i-th
        // evaluated work, for the work state log.
        JSONArray names = new JSONArray();
        JSONArray create = new JSONArray();
        JSONArray reason = new JSONArray();
        for (Work work : works) {
            // first is the create code, where 0 means create; second is a reason that is logged
            // as-is.
            Pair<Integer, ?> result = work.canCreate(resource, method);
            int workCreateResult = result.first;
            names.put(work.getWork());
            create.put(workCreateResult);
            reason.put(result.second);
            DebugLogger.debug(TAG, "create work " + work + ", method = " + method + ", create = " + workCreateResult);
            if (workCreateResult == 0) {
                if (work.getChained()) {
                    chainedWorks.add(work);
                } else {
                    ret = addWork(work, method, resource, extras);
                    // 4 means the work was scheduled while the device is in low power. The status
                    // update and create-flag merge are done here because break skips the identical
                    // steps further down.
                    if (ret == 4) {
                        // 系统处于低电量时跳过后续 work
                        WorkStatusMonitor.updateWorkStatus(resource, work.getWork(), WorkStatusMonitor.WorkStatus.ADD);
                        isCreateSuccess |= work.isCreateSuccess();
                        break;
                    }
                }
                WorkStatusMonitor.updateWorkStatus(resource, work.getWork(), WorkStatusMonitor.WorkStatus.ADD);
            } else {
                // For these two methods, a rejected vectorize or init work is also dropped from
                // index progress tracking and its recorded status is cleared.
                if (("userInitResource".equals(method) || "initCreateVector".equals(method))
                        && ("vectorizeWork".equals(work.getWork()) || "initWork".equals(work.getWork()))) {
                    IndexProgressHelper.removeWork(resource, work.getWork());
                    WorkStatusMonitor.clearWorkStatus(resource, work.getWork());
                }

                // Only rejection code 2 changes the return value; other non-zero codes are
                // reported but leave ret as it was.
                if (workCreateResult == 2) {
                    ret = 1;
                }

                reportEvent(method, resource, extras, workCreateResult, work.getWork(), null);
                WorkStatusMonitor.recordCreateResult(resource, work.getWork(), workCreateResult);
                FullIndexManager.onCreateRejected(method, resource, workCreateResult);
            }

            // Skipped for the work that hit the low-power break, which merged its flag before
            // breaking.
            isCreateSuccess |= work.isCreateSuccess();

            //If it is not create success and configuration do not involve in it then break this circle.
            if (!shouldContinue(resource, method, workCreateResult == 0)) {
                DmpLog.debug(TAG, "interrupt method " + method + " by " + work.getWork() + "/" + workCreateResult);
                break;
            }
        }

        // Only chained works collected before any break are scheduled.
        if (!chainedWorks.isEmpty()) {
            addChainedWork(chainedWorks, method, resource, extras);
        }
        BuriedManager.getInstance().setTaskContext(resource, method, null);
        BuriedModel.createWorkStateLog(resource, method, names, create, reason);

        // Submitted only for initResource and only when at least one evaluated work reported
        // create success.
        if (isCreateSuccess && "initResource".equals(method)) {
            BuriedManager.getInstance().submit(BuriedModel.createIndexFailEvent(900006, null));
        }
        return ret;
    }

    /**
     * A blocked resource returns silently, and a null scheduler schedules nothing. The works are
     * marked created only when exactly one UUID comes back per work, pairing UUID i with work i.
     */
    public static void addChainedWork(List<Work> chainedWorks, String method, String resource, Bundle extras) {
        DmpLog.info(TAG, String.format("addChainedWork, method[%s], resource[%s], extras[%s]", method, resource, extras));

        if (isResourceBlocked(resource)) {
            DmpLog.report(TAG, "addChainedWork, resource is blocked:" + resource);
            return;
        }
        try {
            WorkScheduler workScheduler = WorkManagerFactory.getWorkManager(resource, configManager.getResourceId(resource));
            if (workScheduler != null) {
                List<UUID> uuids = workScheduler.addWorks(resource, chainedWorks, method, extras);
                UniqueWorkNameChecker.checkUniqueWorkName(resource);
                if (uuids != null && uuids.size() == chainedWorks.size()) {
                    for (int index = 0; index < chainedWorks.size(); index++) {
                        chainedWorks.get(index).onCreateSuccess(resource, method);
                        if (chainedWorks.get(index).getReportId()) {
                            BuriedManager.getInstance().addWorkStatus(uuids.get(index),
                                    method + " " + resource + " " + chainedWorks.get(index).getWork() + " add");
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // Both branches log and rethrow, so failures reach dispatchToResource's caller.
            DmpLog.error(TAG, "addChainedWork for " + resource + " failed, method: " + method);
            throw e;
        } catch (Exception e) {
            DmpLog.error(TAG, "addChainedWork for " + resource + " failed, method: " + method);
            throw e;
        }
    }

    /**
     * Returns 5 for a blocked resource, after reporting drop code 9. It returns 4 when a work was
     * scheduled while in low power. Otherwise it returns 0, even when no scheduler exists or a
     * checked exception was swallowed and reported as an exception event. A RuntimeException is
     * rethrown after the finally block has reported it.
     */
    public static int addWork(Work work, String method, String resource, Bundle extras) {
        DmpLog.info(TAG, String.format("addWork, method[%s], resource[%s], extras[%s]", method, resource, extras));
        UUID uuid = null;
        if (isResourceBlocked(resource)) {
            reportEvent(method, resource, extras, 9, work.getWork(), null);
            return 5;
        }
        try {
            WorkScheduler workScheduler = WorkManagerFactory.getWorkManager(resource, configManager.getResourceId(resource));
            if (workScheduler != null) {
                uuid = workScheduler.addWork(resource, work, method, extras);
                UniqueWorkNameChecker.checkUniqueWorkName(resource);
                work.onCreateSuccess(resource, method);
                if (work.getReportId()) {
                    BuriedManager.getInstance().addWorkStatus(uuid, method + " " + resource + " " + work.getWork() + " add");
                }
            }
        } catch (RuntimeException e) {
            DmpLog.error(TAG, "addWork for " + resource + " failed, method: " + method);
            throw e;
        } catch (Exception e) {
            String msg = "addWork for " + resource + " failed, method: " + method;
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEventSimple(new NormalException(e, 13007), msg));
        } finally {
            // Runs on every path past the blocked check, including a propagating RuntimeException:
            // 0 with the work id when a UUID was obtained, otherwise 1 ("others") with a null id.
            int dispatchResult = uuid == null ? 1 : 0;

            String workId = uuid == null ? null : uuid.toString();
            reportEvent(method, resource, extras, dispatchResult, work.getWork(), workId);
        }
        // The power state is checked only after a successful schedule, so an unscheduled work
        // never yields 4.
        if (uuid != null) {
            // 系统处于低电量时通知调用方跳过后续 work
            if (PowerUtils.isLowPower()) {
                return 4;
            }
        }

        return 0;

    }

    /**
     * Records one InternalIndexEvent per call, with the extras marshalled into its data.
     */
    public static void reportEvent(
            String method, String resource, Bundle extras, int dispatchResult, String work, String workId) {
        InternalIndexEvent event = new InternalIndexEvent();
        event.setEvent(method);
        event.setEventTime(TimeUtils.currentTimeSeconds());
        event.setEventData(ParcelUtils.marshall(extras));
        event.setResource(resource);
        event.setWork(work);
        event.setWorkId(workId);

        // Codes 1 to 10 map to a drop reason; 0 and any other value leave it unset, which marks a
        // dispatched event.
        switch (dispatchResult) {
            case 1:
                event.setEventDropReason("others");
                break;
            case 2:
                event.setEventDropReason("noSearch");
                break;
            case 3:
                event.setEventDropReason("indexStatus");
                break;
            case 4:
                event.setEventDropReason("internal");
                break;
            case 5:
                event.setEventDropReason("deletedDocs");
                break;
            case 6:
                event.setEventDropReason("rebuildFlag");
                break;
            case 7:
                event.setEventDropReason("indexCheckFlag");
                break;
            case 8:
                event.setEventDropReason("drop");
                break;
            case 9:
                event.setEventDropReason("blocked");
                break;
            case 10:
                event.setEventDropReason("systemHighLoad");
                break;
            default:
                break;
        }

        IndexEventManager.getInstance().addEvent(event);
    }

    /**
     * 索引分发任务统一接口。
     * @param method   任务触发接口名
     * @param resource 资源名称。
     * @param extras   接口透传参数。
     * @return 0 任务分发完成
     * 1 任务被限制而未创建
     * 2 任务分发被参数错误限制，如 resourceList 或 method 配置有误
     * 3 任务分发被存储空间限制
     * 4 任务分发因设备为低电量会被限制
     * 7 任务分发被冻结
     */
    public int dispatchWork(String method, String resource, Bundle extras) {
        // Order of checks: storage (3), membership in the resource list (2), validity (2), freeze
        // (7). Only then are stale works cleared and the task dispatched.
        if (StorageUtils.isLowStorageNow()) {
            DmpLog.error(TAG, "dispatch [" + method + "] resource " + resource + " low storage error ");
            return 3;
        }

        List<String> resourceList = configManager.getResourceList();

        // A named resource must appear in the configured list; an empty resource skips this check
        // and is judged by isValidDispatch.
        if (!TextUtils.isEmpty(resource)) {
            if (!resourceList.contains(resource)) {
                DmpLog.debug(TAG, "Resource " + resource + " is not in resourceList, skipping task");
                return 2;
            }
        }
        DebugLogger.debug(TAG, String.format("dispatchWork, method[%s], resource[%s], extras[%s]", method, resource, extras));

        if (!isValidDispatch(method, resource)) {
            DmpLog.report(TAG, "dispatchWork invalid param method[" + method + "], resource[" + resource + "]");
            return 2;
        }

        if (freezeWork) {
            DmpLog.info(TAG, "Work dispatching is freezed,  do not dispatch work");
            return 7;
        }
        // Called before the lock, so the first accepted dispatch cancels all earlier queued work
        // before scheduling anything.
        clearWorks();

        // Concurrent dispatches run their work evaluation and scheduling one at a time.
        synchronized (Dispatcher.class) {
            switch (method) {
                // Targets are the resources registered for the broadcast action; when a resource
                // is named, only that resource is used.
                case "onReceive": {
                    if (extras != null) {
                        String action = extras.getString("action");
                        return dispatchToMultiResourceIfNull(method, resource, extras,
                                configManager.getResourcesByAction(action));
                    } else {
                        DmpLog.report(TAG, "dispatch onReceive invalid param, extras is null");
                        return 0;
                    }
                }
                case "onChange":
                case "onDelete": {
                    if (extras != null) {
                        // Targets are the resources registered for the changed URI.
                        String uri = extras.getString("uri");
                        return dispatchToMultiResourceIfNull(method, resource, extras,
                                configManager.getResourcesByUri(uri));
                    } else {
                        DmpLog.report(TAG, "dispatch onChange invalid param, extras is null");
                        return 0;
                    }
                }
                case "dailyTask": {
                    return dispatchDaily(method, resource, extras);
                }
                case "rearrange": {
                    return dispatchToResourceList(method, resource, extras);
                }
                // Methods accepted with an empty resource all have their own case, so this branch
                // always receives a named, configured resource.
                default:
                    return dispatchToResource(method, resource, extras);
            }
        }
    }

    public boolean isFreezeWork() {
        return freezeWork;
    }

    /**
     * Not synchronized or volatile; a dispatch already past the freeze check is not stopped.
     */
    public void setFreezeWork(boolean freezeWork) {
        DmpLog.info(TAG, "setFreezeWork mFreezeWork = " + freezeWork);
        this.freezeWork = freezeWork;
    }

    /**
     * Maps each added, removed or replaced action, in either the android or vendor form, to its
     * check. Any other action gives false, so the settings resource is skipped for that broadcast.
     */
    public final boolean isPackageRelated(String action, String pkgName) {
        return (action != null) &&
                ("android.intent.action.PACKAGE_ADDED".equals(action) || "oplus.intent.action.PACKAGE_ADDED".equals(action) ?
                        isPackageAdded(pkgName) : ("android.intent.action.PACKAGE_REMOVED".equals(action) || "oplus.intent.action.PACKAGE_REMOVED".equals(action) ?
                        isPackageRemoved(pkgName) : ("android.intent.action.PACKAGE_REPLACED".equals(action) || "oplus.intent.action.PACKAGE_REPLACED".equals(action) ?
                        isPackageReplaced(pkgName) : false)));
    }

    /**
     * Refreshes the indexable app list and checks the package against it; a null list counts as
     * unrelated.
     */
    public final boolean isPackageAdded(String pkgName) {
        List<String> indexableAppList = SettingsCursorUtil.queryAndCacheIndexableApps();
        return (indexableAppList != null) && indexableAppList.contains(pkgName);
    }

    public final boolean isPackageRemoved(String pkgName) {
        // Reads the list before the refresh call below, so membership is judged against the list
        // as it stood before the removal. A null list counts as related.
        List<String> indexableAppList = SettingsCursorUtil.loadIndexableApps();
        SettingsCursorUtil.queryAndCacheIndexableApps();
        return (indexableAppList == null) || indexableAppList.contains(pkgName);
    }

    public final boolean isPackageReplaced(String pkgName) {
        List<String> indexableAppList = SettingsCursorUtil.loadIndexableApps();
        // Uses the list from loadIndexableApps when present; when it is null, falls back to the
        // refreshing isPackageAdded check.
        return (indexableAppList != null) ? indexableAppList.contains(pkgName) : isPackageAdded(pkgName);
    }

}
