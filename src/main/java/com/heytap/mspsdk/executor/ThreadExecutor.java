/*
 * Runs SDK tasks on one lazily created, process-wide thread pool of 3 core and up to 15 threads,
 * with a bounded queue of 30. Tasks that throw, and submissions the pool rejects, go to an
 * optional error handler that callers set on the shared instance. Without a handler, rejections
 * are logged and task errors are rethrown on the pool thread.
 */
package com.heytap.mspsdk.executor;

import com.heytap.mspsdk.log.MspLog;
import com.heytap.mspsdk.util.Consumer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class ThreadExecutor implements IExecutor {
    private final ThreadPoolExecutor mExecutor;
    private static final int CORE_POOL_SIZE = 3;
    private static final int MAX_POOL_SIZE = 15;
    private static final int KEEP_ALIVE_TIME = 60;
    /**
     * Holds up to 30 waiting tasks; threads beyond the 3 core ones are started only once this
     * queue is full.
     */
    private static final int QUEUE_SIZE = MAX_POOL_SIZE * 2;
    private static final TimeUnit TIME_UNIT = TimeUnit.SECONDS;
    private static final BlockingQueue<Runnable> WORK_QUEUE = new LinkedBlockingQueue<>(QUEUE_SIZE);

    private final AtomicLong threadId = new AtomicLong(0);
    private Consumer<Throwable> errorHandler;
    private static ThreadExecutor sThreadExecutor;

    public static synchronized IExecutor getInstance() {
        if (sThreadExecutor == null) {
            sThreadExecutor = new ThreadExecutor();
        }
        return sThreadExecutor;
    }

    private ThreadExecutor() {
        mExecutor = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                MAX_POOL_SIZE,
                KEEP_ALIVE_TIME,
                TIME_UNIT,
                WORK_QUEUE,
                threadFactory(),
                rejectHandler());
        // Core threads also exit after 60 idle seconds, so an idle pool shrinks to zero threads.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    private RejectedExecutionHandler rejectHandler() {
        // Reached when all 15 threads are busy and 30 tasks are waiting, for example the 46th task
        // in flight. The oldest queued task is dropped to make room, and the new task is
        // resubmitted.
        return (r, executor) -> {
            if (!executor.isShutdown()) {
                executor.getQueue().poll();
                executor.execute(r);
                if (errorHandler != null) {
                    errorHandler.accept(new IllegalStateException("Task rejected"));
                } else {
                    MspLog.v("ThreadExecutor","Task rejected");
                }
            }
        };
    }

    private ThreadFactory threadFactory() {
        return r -> {
            // r is the pool's worker loop, so an error thrown by a task reaches this catch and
            // ends that worker thread.
            Thread t = new Thread(() -> {
                try {
                    r.run();
                } catch (Throwable e) {
                    if (errorHandler != null) {
                        errorHandler.accept(e);
                    } else {
                        throw e;
                    }
                }
            }, "MSPSDK-Pool-" + threadId.incrementAndGet());
            t.setDaemon(false);
            return t;
        };
    }


    @Override
    public void execute(Runnable runnable) {
        ThreadPoolExecutor executor = mExecutor;
        if (mExecutor != null) {
            executor.execute(runnable);
        }
    }

    public Consumer<Throwable> getErrorHandler() {
        return errorHandler;
    }

    @Override
    public void setErrorHandler(Consumer<Throwable> errorHandler) {
        this.errorHandler = errorHandler;
    }
}
