/*
 * Wraps a cause with a message and error code; the level is 1 unless the four-argument constructor
 * supplies it.
 */
package com.oplus.oss.enginecore.exception;

public class ExternalCommException extends AbstractException {
    public ExternalCommException(String message, Throwable cause, int errorCode) {
        super(message, cause, errorCode, 1);
    }

    public ExternalCommException(String message, Throwable cause, int errorCode, int level) {
        super(message, cause, errorCode, level);
    }
}
