package com.oplus.oss.server.api;

import android.os.Bundle;

/**
 * Service interface for OplusSearchService, it can provide complex service.
 * @param <T> data type for result, such as String ,Object, etc.
 */
public interface CallService<T> {
    T call(String method, Bundle extras)throws Exception;
}
