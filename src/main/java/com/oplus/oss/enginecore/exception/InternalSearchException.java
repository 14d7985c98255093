/*
 * Carries a message and error code; its level is fixed at 1.
 */
package com.oplus.oss.enginecore.exception;

public class InternalSearchException extends AbstractException {
    public InternalSearchException(String message, int errorCode) {
        super(message, errorCode, 1);
    }
}
