/*
 * Runs one request through a subclass's handler lookup and result factory and always turns the
 * outcome into a T. The subclass supplies getResultCallback and handle. handleRequest looks up the
 * handler by the request's target, calls it with the request's name and extras, and wraps either
 * the value or the failure through the callback.
 */
package com.oplus.oss.server.impl;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.server.api.BizRequest;
import com.oplus.oss.server.api.CallService;
import com.oplus.oss.server.api.Result;
import com.oplus.oss.server.api.ServiceProvider;

public abstract class AbstractChannel<T> implements ServiceProvider<T> {

    public T handleRequest(BizRequest mRequest) {
        Result.Callback<T> callback = getResultCallback();
        // This check sits outside the try, so a missing factory throws to the caller instead of
        // becoming a 400 result.
        if (callback == null) {
            DmpLog.error("AbsChannel", "onConnect failed: "
                    + "must define the response wrapper");
            throw new UnsupportedOperationException("must define the response wrapper");
        }
        Result<T> result;
        try {
            CallService<T> handler = handle(mRequest.getTarget());
            if (handler == null) {
                result = callback.onProgress(501);
            } else {
                T value = handler.call(mRequest.getName(), mRequest.getExtras());
                result = value != null
                        ? callback.onSuccess(value)
                        : callback.onProgress(500);
            }
        } catch (Exception e) {
            DmpLog.reportWithThrowable("AbsChannel", "onConnect catch exception:" + e, e);
            result = callback.onError(400, e);
        }
        return result.getValue();
    }
}
