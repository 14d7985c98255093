/*
 * Builds a new OkHttpClient on every call, with four application interceptors in a fixed order:
 * common headers, common params, security, then logging. The header interceptor takes its
 * BizHeaderConfig from the AccountNetRuntime config and falls back to DefaultHeaderConfig. The
 * logging level depends on the runtime's AppEnv. RetrofitFactory asks for a fresh client here for
 * each Retrofit it creates.
 */
package com.platform.account.net.netrequest.provider;

import com.platform.account.net.AccountNetRuntime;
import com.platform.account.net.app.AppEnv;
import com.platform.account.net.config.BizHeaderConfig;
import com.platform.account.net.log.NetLogger;
import com.platform.account.net.netrequest.header.DefaultHeaderConfig;
import com.platform.account.net.netrequest.interceptor.CloudLoggingInterceptor;
import com.platform.account.net.netrequest.interceptor.CommonHeaderInterceptor;
import com.platform.account.net.netrequest.interceptor.CommonParamsInterceptor;
import com.platform.account.net.netrequest.interceptor.SecurityInterceptor;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * description: 创建带默认拦截器的OkHttpClient, 每次调用都新建一个对象
 */
public class ApiClientProvider {
  /**
   * Falls back to DefaultHeaderConfig both when the runtime has no config and when it returns no
   * header manager, so the interceptor never gets a null config.
   */
  public static CommonHeaderInterceptor createHeaderInterceptor() {
    BizHeaderConfig config = null;
    if (AccountNetRuntime.getConfig() != null) {
      config = AccountNetRuntime.getConfig().getBizHeaderManager();
    }
    if (config == null) {
      config = new DefaultHeaderConfig();
    }
    return new CommonHeaderInterceptor(AccountNetRuntime.getContext(), config);
  }

  public static CloudLoggingInterceptor createLoggingInterceptor() {
    CloudLoggingInterceptor interceptor = new CloudLoggingInterceptor(message -> {
      NetLogger.d("Net", message);
    });
    // BODY is chosen only when a runtime config exists and its env is not RELEASE; with no config
    // at all the level is BASIC.
    if (AccountNetRuntime.getConfig() != null && AccountNetRuntime.getConfig().getAppEnv() != AppEnv.RELEASE) {
      interceptor.setLevel(CloudLoggingInterceptor.Level.BODY);
    } else {
      interceptor.setLevel(CloudLoggingInterceptor.Level.BASIC);
    }
    return interceptor;
  }

  public static OkHttpClient createOkHttpClient() {
    List<Interceptor> interceptors = new ArrayList<>();
    CommonHeaderInterceptor headerInterceptor = createHeaderInterceptor();
    CommonParamsInterceptor commonParamsInterceptor = new CommonParamsInterceptor();
    SecurityInterceptor securityInterceptor = new SecurityInterceptor();
    CloudLoggingInterceptor loggingInterceptor = createLoggingInterceptor();
    // OkHttp runs application interceptors in the order they are added, so the logging
    // interceptor, added last, sees the request after headers, params and security have been
    // applied.
    interceptors.add(headerInterceptor);
    interceptors.add(commonParamsInterceptor);
    interceptors.add(securityInterceptor);
    interceptors.add(loggingInterceptor);

    return OkHttpClientFactory.createClient(OkHttpClientFactory.ClientConfig.create(interceptors));
  }

  public static OkHttpClient getOkHttpClient() {
    return createOkHttpClient();
  }
}
