package com.heytap.mspsdk.ratelimit;

import com.heytap.mspsdk.interceptor.Chain;
import com.heytap.mspsdk.proxy.IPCInterceptor;
import com.heytap.mspsdk.proxy.InvokeCall;
import com.heytap.mspsdk.proxy.InvokeRequest;

/**
 * Msp 通道进程 接口调用的频率控制拦截器
 */
public class RateLimitInterceptor implements IPCInterceptor {

    private static final String TAG = "RateLimitInterceptor";

    @Override
    public Object intercept(Chain<InvokeRequest, Object, InvokeCall> chain) {
        InvokeCall call = chain.call();
        InvokeRequest request = chain.request();
        Object object = request.getTarget();
        String tag = request.getTag();
        int methodId = request.getMethodId();
        // Only targets that are Class objects are rate limited. Any other target goes straight to
        // chain.proceed.
        if (object instanceof Class<?>) {
            Class<?> objectClass = (Class<?>) request.getTarget();
            int code = RateLimitManager.getInstance().allowInvokeCode(objectClass, tag, methodId);
            // Only codes -1 and -2 throw. ALLOW_INVOKE_CODE_NORMAL and
            // NOT_ALLOW_INVOKE_CODE_ILLEGAL_ARGUMENT both fall through, so the call still
            // proceeds.
            if (code == RateLimitUtil.NOT_ALLOW_INVOKE_CODE_LESS_THAN_INTERVAL) {
                throw new MspRateLimitExceededException(3013,
                        "ipc call interval too short");
            } else if (code == RateLimitUtil.NOT_ALLOW_INVOKE_CODE_TIME_WINDOW_NOT_ALLOWED) {
                throw new MspRateLimitExceededException(3014,
                        "ipc rate limit exceeded in time window");
            }
        }
        return chain.proceed(request);
    }
}
