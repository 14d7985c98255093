/*
 * Wraps a value of type T with an optional exception, so a call can return data and failure
 * together in one object.
 */
package com.search.queryparser.base;

import java.io.Serializable;

public class Result<T> implements Serializable {

    private T mData;
    private Exception mException;

    public Result() {
    }

    public Result(T data, Exception exception) {
        mData = data;
        mException = exception;
    }

    public T getData() {
        return mData;
    }

    public Exception getException() {
        return mException;
    }

    /**
     * Success depends only on the exception being null, so a no-argument Result counts as
     * successful with null data, and data set alongside an exception is kept.
     */
    public boolean isSuccess() {
        return mException == null;
    }

    public void setData(T data) {
        mData = data;
    }

    public void setException(Exception exception) {
        mException = exception;
    }

}
