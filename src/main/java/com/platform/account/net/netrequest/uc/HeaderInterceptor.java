/*
 * OkHttp interceptor that adds merged header maps to each request the base class's needIntercept
 * accepts. Sources are merged in a fixed order, with later ones overriding earlier ones on the
 * same key: common, extra, HeaderUtils, then the config's own common headers. Errors while
 * building headers are logged and the request continues; errors from the rest of the chain are
 * rethrown as IOException.
 */
package com.platform.account.net.netrequest.uc;

import android.content.Context;

import com.platform.account.net.config.BizHeaderConfig;
import com.platform.account.net.log.NetLogger;
import com.platform.account.net.netrequest.header.CommonHeaderBuilder;
import com.platform.account.net.netrequest.header.ExtraHeaderBuilder;
import com.platform.account.net.netrequest.interceptor.BaseHeaderInterceptor;
import com.platform.account.net.utils.HeaderUtils;
import com.platform.account.net.utils.StringEncoder;
import com.platform.account.net.utils.StringUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class HeaderInterceptor extends BaseHeaderInterceptor {
    public final Context context;
    public final BizHeaderConfig config;

    public HeaderInterceptor(Context context, BizHeaderConfig config) {
        this.context = context;
        this.config = config;
    }

    @NotNull
    @Override
    public Response intercept(@NotNull Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        if (!needIntercept(request)) {
            NetLogger.info("HeaderInterceptor","no need intercept");
            return chain.proceed(request);
        }

        try {
            Map<String, String> commonHeaders = CommonHeaderBuilder.build(context, config);
            Map<String, String> extraHeaders = ExtraHeaderBuilder.build(context, config);
            // putAll replaces existing keys, so with common {A=1} and extra {A=2} the header sent
            // is A=2.
            commonHeaders.putAll(extraHeaders);
            Map<String, String> defineHeaders = HeaderUtils.getHeaders(config);
            commonHeaders.putAll(defineHeaders);
            if(config != null && config.getCommonHeader() != null){
                commonHeaders.putAll(config.getCommonHeader());
            }
            if (!commonHeaders.isEmpty()) {
                for (Map.Entry<String, String> entry : commonHeaders.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Entries with an empty key or value are skipped; kept values are trimmed then
                    // encoded, and header replaces any same-named header already on the request.
                    if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value)) {
                        String newValue = value.trim();
                        newValue = StringEncoder.encode(newValue);
                        request = request.newBuilder()
                                .header(key.trim(), newValue)
                                .build();
                    }
                }
            }
        } catch (Exception e) {
            // request already holds the headers added before the failure, so the call proceeds
            // with a partial set.
            NetLogger.error("HeaderInterceptor",e.toString());
        }
        try {
            return chain.proceed(request);
        } catch (Exception e) {
            NetLogger.error("HeaderInterceptor",e.toString());
            // Wrapping keeps the interceptor within OkHttp's IOException contract; an IOException
            // from the chain is wrapped again rather than passed through.
            throw new IOException(e);
        }
    }
}
