/*
 * Process-wide singleton that collects tracking events and uploads them through OplusTrack. A
 * caller sets a per-thread BuriedContext, then submits a BuriedModel. submit captures that context
 * and hands both to a background executor. There, submitEvent reinstalls the context, configures
 * the shared limiter and builds the log map with the extra info. It then only logs the event
 * (debug builds), uploads it, or drops it as limited. Every path through submitEvent ends in
 * clearState, so the executor thread carries no context or extra info into its next task.
 */
package com.oplus.oss.common.eventtrack;

import com.oplus.oss.common.thread.BackgroundExecutor;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.storageengine.prefs.OptionPrefs;
import com.oplus.statistics.OTrackConfig;
import com.oplus.statistics.OplusTrack;

import java.util.Map;
import java.util.UUID;

public class BuriedManager {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    public static volatile BuriedManager instance;

    /**
     * Each thread has its own context; it is not visible to the executor thread, which is why
     * submit copies it explicitly.
     */
    public final ThreadLocal<BuriedContext> contextHolder = new ThreadLocal<>();

    public IBuriedLimit buriedLimit;

    private BuriedManager() {
        init();
    }

    public void addExtraInfo(String add) {
        if (extraInfoHandler != null) {
            extraInfoHandler.addExtraInfo(add);
        }
    }

    public void addWorkStatus(UUID id, String msg) {
        if (workStatusStashHandler != null) {
            workStatusStashHandler.addWorkStatus(id, msg);
        }
    }

    public final void clearState() {
        if (extraInfoHandler != null) {
            extraInfoHandler.clear();
        }
        contextHolder.remove();
    }

    public void removeWorkStatus(UUID id) {
        if (workStatusStashHandler != null) {
            workStatusStashHandler.removeWorkStatus(id);
        }
    }

    public BuriedContext getContext() {
        return contextHolder.get();
    }

    public String getWorkStatus(UUID id) {
        if (workStatusStashHandler != null) {
            return workStatusStashHandler.getWorkStatus(id);
        } else {
            return null;
        }
    }

    public static BuriedManager getInstance() {
        if (instance == null) {
            synchronized(BuriedManager.class) {
                if (instance == null) {
                    instance = new BuriedManager();
                }
            }
        }
        return instance;
    }

    public IExtraInfoHandler extraInfoHandler;

    public IWorkStatusStashHandler workStatusStashHandler;

    /**
     * Runs once, from the private constructor: initializes OplusTrack with a default config and
     * builds the handlers. The limiter chain asks TotalBuriedLimit first, and ErrorCodeBuriedLimit
     * counts an error code only once that passes.
     */
    public final void init() {
        DmpLog.info("BuriedManager", "init");
        OplusTrack.init(ContextUtils.getContext(), new OTrackConfig.Builder().build());
        extraInfoHandler = new JsonExtraInfoHandler();
        workStatusStashHandler = new GeneralWorkStatusStashHandler();
        buriedLimit = new ErrorCodeBuriedLimit(new TotalBuriedLimit(), new OptionPrefs());
    }

    /**
     * Reuses the thread's existing context object and overwrites all four fields, so a value
     * omitted here does not survive from an earlier call.
     */
    public void setContext(String resourceName, String category, String taskType, String callingPackage) {
        BuriedContext context = contextHolder.get();
        if (context == null) {
            context = new BuriedContext(resourceName, category, taskType, callingPackage);
        } else {
            context.setResourceName(resourceName);
            context.setCategory(category);
            context.setTaskType(taskType);
            context.setCallingPackage(callingPackage);
        }
        contextHolder.set(context);
    }

    public void setTaskContext(String resourceName, String taskType, String callingPackage) {
        setContext(resourceName, "1", taskType, callingPackage);
    }

    public void setEventContext(String resourceName, String callingPackage) {
        setContext(resourceName, "3", "", callingPackage);
    }

    /**
     * The empty resource name makes getResourceName report "Unknown".
     */
    public void setMessageContext(String callingPackage) {
        setContext("", "2", "", callingPackage);
    }


    public void setThreadContext(BuriedContext context) {
        contextHolder.set(context);
    }

    public synchronized void submit(BuriedModel buriedModel) {
        if (buriedModel == null) {
            DmpLog.report("BuriedManager", "buried model is null");
            return;
        }
        // Reads the caller thread's context here, before switching threads; the lambda carries it
        // to the executor thread.
        BuriedContext context = getInstance().getContext();
        BackgroundExecutor.getExecutor().execute(() -> submitEvent(context, buriedModel));
    }

    public final void submitEvent(BuriedContext context, BuriedModel buriedModel) {
        getInstance().setThreadContext(context);
        // Must run before isAllowed, because the limiter reads the error code and period set here.
        // Example: an event whose level is -1 gets a zero-second period.
        buriedLimit.setLimit(buriedModel.getLevel(), buriedModel.getErrorCode());
        BuriedContext ctx = contextHolder.get();
        Map<String, String> map = buriedModel.toLogMap(ctx, (extraInfoHandler == null ? "" : extraInfoHandler.getExtraInfo()));
        String category = "0";
        if (ctx != null) {
            category = ctx.getCategory();
        }
        // Debug builds only log the event; they never upload it or consult the limiter.
        if (DmpLog.isApkInDebug()) {
            DmpLog.info("BuriedManager", "submit event to local:");
            DmpLog.warn("BuriedManager", "tag:" + buriedModel.getLogTag()
                    + ", event:" + buriedModel.resolveEventId(category)
                    + ", info:" + DmpLog.sanitize(map));
            clearState();
            return;
        }
        // Short-circuit: task events (event id "1004") upload without calling isAllowed, so they
        // are neither limited nor counted.
        if (buriedModel.isTaskEvent(category) || buriedLimit.isAllowed()) {
            DmpLog.info("BuriedManager", "tag:" + buriedModel.getLogTag()
                    + ", event:" + buriedModel.resolveEventId(category)
                    + ", info:" + DmpLog.sanitize(map));
            OplusTrack.onCommon(ContextUtils.getContext(), buriedModel.getLogTag(), buriedModel.resolveEventId(category), map);
        } else {
            DmpLog.infoMaybeMasked("BuriedManager", "submit, event is limited, event:" + buriedModel + ", count:"
                    + buriedLimit.count(), false);
        }
        clearState();
    }
}
