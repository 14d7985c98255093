/*
 * Carries a message and error code for a cancelled search; its level is fixed at 1.
 */
package com.oplus.oss.enginecore.exception;

public class SearchCancelException extends AbstractException {
    public SearchCancelException(String message, int errorCode) {
        super(message, errorCode, 1);
    }
}
