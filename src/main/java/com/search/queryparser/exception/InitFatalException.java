/*
 * Unchecked, coded exception thrown when native library or dictionary setup fails.
 */
package com.search.queryparser.exception;

public class InitFatalException extends AbstractException {

    public InitFatalException(String message, int errorCode) {
        super(message, errorCode);
    }
}
