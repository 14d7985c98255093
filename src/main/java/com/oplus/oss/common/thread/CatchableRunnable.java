/*
 * Wraps a task so that an Exception it throws is logged and handed to the callback instead of
 * escaping run(); Errors still propagate.
 */
package com.oplus.oss.common.thread;

import com.oplus.oss.common.utils.DmpLog;

public class CatchableRunnable implements Runnable {

    public final Runnable task;
    public final ExceptionCallback callback;

    public CatchableRunnable(Runnable task, ExceptionCallback callback) {
        this.callback = callback;
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (Exception e) {
            DmpLog.info("CatchableRunnable", "catch running exception:" + e.getMessage());
            callback.onError(e);
        }
    }

}
