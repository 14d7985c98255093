/*
 * Turns a throwable into the message text with DmpLog.formatThrowable, or uses an empty message
 * when it is null. The level defaults to 1.
 */
package com.oplus.oss.enginecore.exception;

import com.oplus.oss.common.utils.DmpLog;

public class NormalException extends AbstractException {
    public NormalException(Throwable throwable, int errorCode) {
        this(throwable, errorCode, 1);
    }

    public NormalException(Throwable throwable, int errorCode, int level) {
        super(throwable != null ? DmpLog.formatThrowable(throwable) : "", errorCode, level);
    }
}
