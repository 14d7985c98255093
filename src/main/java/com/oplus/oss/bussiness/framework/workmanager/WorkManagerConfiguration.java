/*
 * Builds the androidx Configuration used to initialize WorkManager, with a single-thread worker
 * executor and a task executor wrapped in CallbackExecutor. The configuration also sets a log
 * level, a job id range and an initialization exception handler. On an IllegalStateException
 * during init, or a SQLiteException while tasks are being scheduled, the handlers delete no-backup
 * files whose names start with "androidx.work.". Exceptions are then reported through
 * BuriedManager with codes 154 and 155.
 */
package com.oplus.oss.bussiness.framework.workmanager;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteException;

import androidx.core.util.Consumer;
import androidx.work.Configuration;

import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.thread.CallbackExecutor;
import com.oplus.oss.common.thread.ThreadPools;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.SysUtils;
import com.oplus.oss.enginecore.exception.NormalException;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class WorkManagerConfiguration {

    @SuppressLint("RestrictedApi")
    public Configuration createConfiguration(boolean needLimit) {
        return new Configuration.Builder()
                .setExecutor(createWorkExecutor())
                .setTaskExecutor(createTaskExecutor())
                .setMinimumLoggingLevel(needLimit ? 2 : 4)
                .setJobSchedulerJobIdRange(0, 10000)
                .setInitializationExceptionHandler(createExceptionHandler())
                .build();
    }

    public final Executor createWorkExecutor() {
        ThreadFactory threadFactory = ThreadPools.createThreadFactory("WM.work-");
        // One thread means at most one Worker's doWork runs at a time on this executor.
        return Executors.newFixedThreadPool(1, threadFactory);
    }

    public final Consumer<Throwable> createExceptionHandler() {
        return (throwable) -> {
            onInitException(throwable);
        };
    }

    public final Executor createTaskExecutor() {
        ThreadFactory threadFactory = ThreadPools.createThreadFactory("WM.task-");
        Executor taskExecutor = ThreadPools.createFixedExecutor(threadFactory);

        return new CallbackExecutor(taskExecutor, (exception) -> {
            onTaskScheduleException(exception);
        });
    }

    public final void onInitException(Throwable throwable) {
        DmpLog.error("WorkManagerConfiguration", "WorkManager init exception: " + throwable.getMessage());

        // Those files hold WorkManager's database, so deleting them lets a later start begin from
        // an empty database, losing the work that was scheduled.
        if (throwable instanceof IllegalStateException) {
            SysUtils.clearAppNoBackup((file, name) -> {
                return name != null && name.startsWith("androidx.work.");
            });
            DmpLog.info("WorkManagerConfiguration", "handle WorkManager init illegal state exception over");
        }

        // Errors, being Throwables but not Exceptions, are logged but not submitted.
        if (throwable instanceof Exception) {
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEvent(new NormalException(throwable,
                    154), "WorkManager initialize exception", null, null, null));
        }
    }

    public final void onTaskScheduleException(Exception e) {
        if (e instanceof SQLiteException) {
            DmpLog.error("WorkManagerConfiguration", "WorkManager task schedule exception on sqlite:" + e.getMessage());
            SysUtils.clearAppNoBackup((file, name) -> {
                return name != null && name.startsWith("androidx.work.");
            });
        }

        // SQLiteException is a RuntimeException, so it is both cleaned up and reported; checked
        // exceptions are neither cleaned up nor reported.
        if (e instanceof RuntimeException) {
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEvent(new NormalException(e,
                    155), "WorkManager task schedule exception", null, null, null));
        }
    }

}
