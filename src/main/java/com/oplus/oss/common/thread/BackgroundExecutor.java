package com.oplus.oss.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundExecutor {

    /**
     * Volatile so the double-checked locking in getExecutor publishes a fully built pool.
     */
    public static volatile ExecutorService executor;

    /**
     * Executes a task on the shared cached background thread pool.
     *
     * @param task the task to execute
     */
    public static void execute(Runnable task) {
        getExecutor().execute(task);
    }

    /**
     * Lazily creates one shared pool on first use. Threads are named "Dmp-Back-1", "Dmp-Back-2"
     * and so on.
     */
    public static ExecutorService getExecutor() {
        if (executor == null) {
            synchronized (BackgroundExecutor.class) {
                if (executor == null) {
                    // A cached pool has no thread limit, so a burst of blocking tasks creates one
                    // thread each.
                    executor = Executors.newCachedThreadPool(ThreadPools.createThreadFactory("Dmp-Back-"));
                }
            }
        }
        return executor;
    }

}
