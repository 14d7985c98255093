package com.oplus.oss.common.thread;

/**
 * Bounds read by ThreadPools.getPoolSize.
 */
public final class ThreadConstants {

    /**
     * Default prefix used in thread factory.
     */
    public static final String DEFAULT_NAME_PREFIX = "Dmp-";

    /**
     * Min core pool size
     */
    public static final int MIN_CORE_POOL_NUM = 2;

    /**
     * Max core pool size.
     */
    public static final int MAX_CORE_POOL_SIZE = 4;

    private ThreadConstants() {
    }
}
