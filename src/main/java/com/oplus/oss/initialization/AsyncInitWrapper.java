/*
 * Wraps an InitTask, times its init call in milliseconds and logs the cost, passing the results of
 * init and isNecessary through unchanged. StartInitEngine wraps every stage task in it, so
 * getCostTime returns a measured value.
 */
package com.oplus.oss.initialization;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.exception.FatalException;

/**
 * AsyncInit异步初始化包装类：
 * 包装一个InitTask，并记录其初始化耗时
 */
public class AsyncInitWrapper implements InitTask {
    private static final String TAG = "AsyncInitHelp";

    private InitTask wrappedTask;
    private long costTime;

    public AsyncInitWrapper(InitTask doAsyncInit) {
        if (null == doAsyncInit) {
            throw new FatalException("asyncInit is null", 157);
        }
        wrappedTask = doAsyncInit;
    }

    @Override
    public boolean init() {
        // costTime first holds the start time and is then replaced by the difference, so reading
        // it during init gives a timestamp, not a duration.
        costTime = System.currentTimeMillis();
        boolean result = wrappedTask.init();
        costTime = System.currentTimeMillis() - costTime;
        DmpLog.info(TAG, wrappedTask.getClass().getName() + " doAsyncInit init cost time : " + costTime);
        return result;
    }

    @Override
    public boolean isNecessary() {
        boolean necessary = wrappedTask.isNecessary();
        DmpLog.debug(TAG, wrappedTask.getClass().getName() +
                "isNecessary for Init? , necessary : " + necessary);
        return necessary;
    }

    @Override
    public long getCostTime() {
        return costTime;
    }
}
