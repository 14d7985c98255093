/*
 * Unchecked, coded exception type that callers can catch apart from the others.
 */
package com.search.queryparser.exception;

public class UpdateDictException extends AbstractException {
    public UpdateDictException(String message, int errorCode) {
        super(message, errorCode);
    }
}
