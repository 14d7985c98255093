/*
 * Runs a daily task on a background thread: it posts message 2 to BusinessHandler and asks the
 * file manager provider to sync its index. It then waits up to two minutes for the handler's
 * callback and finishes the job without rescheduling.
 */
package com.oplus.oss.bussiness.framework;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;
import android.os.Message;

import com.oplus.oss.common.thread.BackgroundExecutor;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.daemon.BusinessHandler;
import com.oplus.oss.initialization.AppInitializer;
import com.oplus.oss.provider.InnerProviderProxy;
import com.oplus.oss.util.DebugLogger;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("SpecifyJobSchedulerIdRange")
public class DailyTaskService extends JobService {
    /**
     * Monitor shared by the completion callback and the waiting loop.
     */
    public static final Object LOCK = new Object();

    @Override
    public boolean onStartJob(final JobParameters params) {
        DebugLogger.log("DailyTaskService", "onStartJob");
        BackgroundExecutor.getExecutor().execute(() -> runDailyTask(params));
        // Returning true tells the scheduler that work goes on after return, so jobFinished must
        // be called later, which runDailyTask does.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        DmpLog.info("DailyTaskService", "onStopJob");
        // Returning false asks the scheduler not to reschedule a stopped job.
        return false;
    }

    public final void runDailyTask(final JobParameters params) {
        AppInitializer.getInstance().isAppAvailable("dailyTask", null);

        final BusinessHandler businessHandler = BusinessHandler.getInstance();
        final AtomicBoolean complete = new AtomicBoolean(false);
        // The callback sets the flag and notifies while holding LOCK, so the waiting loop sees
        // completion.
        businessHandler.setCallback(() -> {
            synchronized (LOCK) {
                complete.set(true);
                LOCK.notifyAll();
            }
        });
        // Message code 2 with an empty bundle starts the handler's work, and the same code is
        // removed after the wait.
        final Message message = Message.obtain(businessHandler, 2);
        final Bundle bundle = new Bundle();
        message.setData(bundle);
        message.sendToTarget();

        DmpLog.info("DailyTaskService", "call file manager provider");
        InnerProviderProxy.call("com.coloros.filemanager.sceneservice.ability.appswitch", "syncIndexData");
        DmpLog.info("DailyTaskService", "call file manager provider end");

        final long startTime = System.currentTimeMillis();
        // Waiting in one-second slices rechecks the flag, so a notify sent before the wait begins
        // delays exit by at most a second. The loop also ends on interrupt or after 120,000 ms
        // (2*60*1000).
        while (!complete.get()) {
            DmpLog.debug("DailyTaskService", "start waiting");
            try {
                synchronized (LOCK) {
                    LOCK.wait(1000);
                }
            } catch (final InterruptedException e2) {
                DmpLog.error("DailyTaskService", " wait happen error : " + e2.toString());
                break;
            }

            final long currentTime = System.currentTimeMillis();
            if (currentTime - startTime >= 2*60*1000) {
                DmpLog.debug("DailyTaskService", "wait complete");
                break;
            }
        }
        // The callback and any still-queued message 2 are dropped whether or not the task
        // completed, and the job is reported finished with no reschedule.
        businessHandler.clearCallback();
        businessHandler.removeMessages(2);
        jobFinished(params, false);
        DmpLog.debug("DailyTaskService", "job finished");
    }
}
