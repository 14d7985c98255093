/*
 * Builds executors and thread factories: createDefaultExecutor combines a fixed pool sized by
 * getPoolSize with a NamedThreadFactory using the "Dmp-" prefix. Each factory keeps its own
 * counter, so thread numbering restarts at 1 for every new factory.
 */
package com.oplus.oss.common.thread;

import android.text.TextUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    public static Executor createDefaultExecutor() {
        return createFixedExecutor(createThreadFactory("Dmp-"));
    }

    public static Executor createFixedExecutor(ThreadFactory threadFactory) {
        int size = getPoolSize();
        return Executors.newFixedThreadPool(size, threadFactory);
    }

    public static ThreadFactory createThreadFactory(String namePrefix) {
        return new NamedThreadFactory(namePrefix);
    }

    /**
     * Takes one less than the processor count, clamped to 2..4: 8 cores give min(7,4)=4, and 2
     * cores give min(1,4)=1, which is then raised to 2.
     */
    public static int getPoolSize() {
        int coreCount = Runtime.getRuntime().availableProcessors();
        return Math.max(ThreadConstants.MIN_CORE_POOL_NUM, Math.min(coreCount - 1, ThreadConstants.MAX_CORE_POOL_SIZE));
    }

    /**
     * Default implementation of {@code ThreadFactory} based on namePrefix.
     */
    public static class NamedThreadFactory implements ThreadFactory {
        public final AtomicInteger threadNumber = new AtomicInteger(0);

        public final String namePrefix;

        public NamedThreadFactory(String namePrefix) {
            // Null or empty prefixes fall back to DEFAULT_NAME_PREFIX.
            if (TextUtils.isEmpty(namePrefix)) {
                this.namePrefix = ThreadConstants.DEFAULT_NAME_PREFIX;
            } else {
                this.namePrefix = namePrefix;
            }
        }

        @Override
        public Thread newThread(Runnable r) {
            String threadName = namePrefix + threadNumber.incrementAndGet();
            Thread t = new Thread(r, threadName);
            // A new Thread inherits daemon status from the thread that creates it, so the flag is
            // cleared here to keep pool threads non-daemon.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            return t;
        }
    }

}
