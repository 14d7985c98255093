/*
 * Base unchecked exception that carries an integer error code and a level along with a message, a
 * cause or both. Each constructor hands the message and cause to RuntimeException and stores the
 * two numbers, and toString prints all three on one semicolon-separated line.
 */
package com.oplus.oss.enginecore.exception;

public abstract class AbstractException extends RuntimeException {
    protected int mErrorCode;
    protected int mLevel;

    public AbstractException(String message, int errorCode, int level) {
        super(message);
        this.mErrorCode = errorCode;
        this.mLevel = level;
    }

    public AbstractException(Throwable cause, int errorCode, int level) {
        super(cause);
        this.mErrorCode = errorCode;
        this.mLevel = level;
    }

    public AbstractException(String message, Throwable cause, int errorCode, int level) {
        super(message, cause);
        this.mErrorCode = errorCode;
        this.mLevel = level;
    }

    public int getLevel() {
        return mLevel;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        // A null message is printed as the text null.
        return "message:" + getMessage() + "; errorCode:" + mErrorCode + "; level:" + mLevel;
    }
}
