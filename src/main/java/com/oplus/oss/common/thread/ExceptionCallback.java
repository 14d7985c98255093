package com.oplus.oss.common.thread;

/**
 * Callback when something runs wrong.
 */
public interface ExceptionCallback {
    /**
     * Callback when something unacceptable happens.
     *
     * @param error thrown exception
     */
    void onError(Exception error);
}
