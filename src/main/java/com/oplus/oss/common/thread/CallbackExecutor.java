/*
 * Hands tasks to a delegate executor, wrapping each in CatchableRunnable when a callback is set so
 * that exceptions a task throws reach the callback.
 */
package com.oplus.oss.common.thread;

import java.util.concurrent.Executor;

/**
 * Executor that routes exceptions thrown by executed tasks to a callback.
 */
public class CallbackExecutor implements Executor {

    public final Executor delegate;
    public final ExceptionCallback callback;

    /**
     * A null delegate gets a new fixed pool from ThreadPools, one pool per CallbackExecutor
     * instance.
     */
    public CallbackExecutor(Executor delegate, ExceptionCallback callback) {
        if (delegate != null) {
            this.delegate = delegate;
        } else {
            this.delegate = ThreadPools.createDefaultExecutor();
        }
        this.callback = callback;
    }

    @Override
    public void execute(Runnable command) {
        if (callback == null) {
            delegate.execute(command);
            return;
        }

        delegate.execute(new CatchableRunnable(command, callback));
    }

}
