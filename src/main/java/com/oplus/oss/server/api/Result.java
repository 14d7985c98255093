package com.oplus.oss.server.api;

public interface Result<T> {
    T getValue();

    interface Callback<R> {
        Result<R> onSuccess(R value);

        Result<R> onProgress(int progress);

        Result<R> onError(int errorCode, Exception e);
    }
}
