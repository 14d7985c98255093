/*
 * Base Worker that runs each subclass's onWork between beforeWork and afterWork. beforeWork lowers
 * the thread to background priority and, where FrozenHelper is supported, takes freeze protection
 * that matches the work term: a five-minute frozen delay for medium, keep protection for long,
 * none for short. afterWork records an InternalIndexEvent with the work id, time, cursor sizes and
 * success flag, then releases the same protection. The term is set by parseWorkTermClassify, which
 * has to run before doWork for any protection to be taken.
 */
package com.oplus.oss.bussiness.framework.workmanager;

import android.content.Context;
import android.os.Process;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.oplus.oss.common.system.FrozenHelper;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.TimeUtils;
import com.oplus.oss.config.work.Work;
import com.oplus.oss.enginecore.indexengine.event.IndexEventManager;
import com.oplus.oss.enginecore.indexengine.event.InternalIndexEvent;
import com.oplus.oss.initialization.AppInitializer;

import java.util.concurrent.TimeUnit;

public abstract class OFreezeProtectWorker extends Worker {
    private static final String TAG = "OFreezeProtectWorker";
    /**
     * Five minutes expressed in seconds (300), passed as the frozen delay for medium-term work.
     */
    private static final long REQUEST_DELAY_TIME = TimeUnit.MINUTES.toSeconds(5);

    protected static final int SHORT_TERM_WORK = 1;
    protected static final int MEDIUM_TERM_WORK = 2;
    protected static final int LONG_TERM_WORK = 3;

    /**
     * Starts at 0, which neither switch matches, so no protection is taken or released until
     * parseWorkTermClassify sets it.
     */
    private int mWorkTermClassify;

    /**
     * Set by subclasses; addIndexEvent records true as result 0 and false as -1.
     */
    protected boolean mSuccess;

    /**
     * Filled by subclasses and recorded as one string in the index event.
     */
    protected StringBuilder mCursorSize = new StringBuilder();

    public OFreezeProtectWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * The finally block makes afterWork record the event and release protection even when onWork
     * throws.
     */
    @Override
    public final Result doWork() {
        beforeWork();
        try {
            return onWork();
        } finally {
            afterWork();
        }
    }

    /**
     * Subclasses do the real work here and should set mSuccess and mCursorSize before returning.
     */
    public abstract Result onWork();

    public void afterWork() {
        addIndexEvent();

        if (FrozenHelper.isSupport()) {
            cancelFrozenProtection();
        }
    }

    private void addIndexEvent() {
        InternalIndexEvent indexEvent = new InternalIndexEvent();
        indexEvent.setWorkId(getId().toString());
        indexEvent.setWorkTime(TimeUtils.currentTimeSeconds());
        indexEvent.setCursorSize(mCursorSize.toString());
        indexEvent.setResult(mSuccess ? 0 : -1);

        IndexEventManager.getInstance().addEvent(indexEvent);
    }

    private void cancelFrozenProtection() {
        DmpLog.debug(TAG, "cancelFrozenProtection, type:" + mWorkTermClassify);
        Context context = ContextUtils.getContext();
        // Short-term work took no protection, so only medium and long have something to release;
        // long releases by the same work id it requested with.
        switch (mWorkTermClassify) {
            case MEDIUM_TERM_WORK:
                FrozenHelper.getInstance().cancelFrozenDelay(context);
                break;

            case LONG_TERM_WORK:
                FrozenHelper.getInstance().releaseKeepProtection(context, String.valueOf(getId()));
                break;
        }
    }



    public void beforeWork() {
        AppInitializer.getInstance().isAppAvailable("work", null);
        // Applied to the WorkManager executor thread running this worker, for the duration of the
        // work.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        if (FrozenHelper.isSupport()) {
            takeProtectionFromFrozen();
        }
    }

    /**
     * If protection is unsupported the term is always short; a null work leaves the current term
     * unchanged; an unknown term is logged and treated as short.
     */
    public void parseWorkTermClassify(Work work) {
        if (!FrozenHelper.isSupport()) {
            DmpLog.debug(TAG, "parseWorkTermClassify, not support protection");
            setWorkTermClassify(SHORT_TERM_WORK);
            return;
        }

        if (work == null) {
            return;
        }

        switch (work.getWorkTerm()) {
            case "short":
                setWorkTermClassify(SHORT_TERM_WORK);
                break;
            case "medium":
                setWorkTermClassify(MEDIUM_TERM_WORK);
                break;
            case "long":
                setWorkTermClassify(LONG_TERM_WORK);
                break;
            default:
                DmpLog.error(TAG, "parseWorkTermClassify, unrecognized work term: " + work.getWorkTerm());
                setWorkTermClassify(SHORT_TERM_WORK);
                break;

        }
    }

    private void takeProtectionFromFrozen() {
        Context context = ContextUtils.getContext();
        DmpLog.debug(TAG, "takeProtectionFromFrozen, type:" + mWorkTermClassify);

        switch (mWorkTermClassify) {
            case MEDIUM_TERM_WORK:
                // For example a medium-term worker asks for a 300-second frozen delay keyed by its
                // work id.
                FrozenHelper.getInstance().requestFrozenDelay(context, String.valueOf(getId()), REQUEST_DELAY_TIME);
                break;

            case LONG_TERM_WORK:
                FrozenHelper.getInstance().requestKeepProtection(context, String.valueOf(getId()));
                break;

            default:
                DmpLog.info(TAG, "takeProtectionFromFrozen, no need to protect");
                break;
        }
    }

    private void setWorkTermClassify(int workTermClassify) {
        mWorkTermClassify = workTermClassify;
    }
}
