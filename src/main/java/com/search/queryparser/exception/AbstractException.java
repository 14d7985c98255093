/*
 * Base unchecked exception that pairs a message with an integer code, read back through
 * toErrorCode and formatted by toString.
 */
package com.search.queryparser.exception;

public abstract class AbstractException extends RuntimeException implements IException{
    protected String mMessage;
    protected int mErrorCode;

    public AbstractException(String message, int errorCode) {
        super(message);
        this.mMessage = message;
        this.mErrorCode = errorCode;
    }

    @Override
    public int toErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        // Example: message "x" with code 21 gives "message:x errorCode:21".
        return "message:" + mMessage + " errorCode:" + mErrorCode;
    }
}
