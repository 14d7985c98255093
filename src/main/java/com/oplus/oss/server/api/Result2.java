package com.oplus.oss.server.api;

public interface Result2<T> {
    T getValue();

    interface Callback<R> {
        Result2<R> onSuccess(R value);

        Result2<R> onProgress(int progress);

        Result2<R> onError(int errorCode, Exception e);
    }
}
