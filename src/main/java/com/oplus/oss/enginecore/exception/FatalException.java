/*
 * Exception with a message and error code; the level is 1 unless the three-argument constructor
 * supplies it.
 */
package com.oplus.oss.enginecore.exception;

public class FatalException extends AbstractException {
    public FatalException(String message, int errorCode) {
        super(message, errorCode, 1);
    }

    public FatalException(String message, int errorCode, int level) {
        super(message, errorCode, level);
    }
}
