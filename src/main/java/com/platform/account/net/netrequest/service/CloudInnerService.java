/*
 * Declares the single Retrofit call that fetches the domain configuration as a
 * CoreResponse-wrapped DynamicHostResponse; DynamicHostRepository creates the service and executes
 * the call.
 */
package com.platform.account.net.netrequest.service;

import androidx.annotation.Keep;

import com.platform.account.net.netrequest.annotation.NoDynamicHost;
import com.platform.account.net.netrequest.annotation.NoIntercept;
import com.platform.account.net.netrequest.bean.DynamicHostRequest;
import com.platform.account.net.netrequest.bean.DynamicHostResponse;
import com.platform.account.net.netrequest.interceptor.CommonParamsInterceptor;
import com.platform.account.net.netrequest.interceptor.SecurityInterceptor;
import com.platform.account.net.netrequest.uc.CoreResponse;

import retrofit2.Call;
import retrofit2.http.a;
import retrofit2.http.o;

/**
 * Keep stops code shrinking from removing the interface, which Retrofit implements through a
 * runtime proxy.
 */
@Keep
public interface CloudInnerService {
    @o("/api/config/domain-config")
    @NoDynamicHost
    @NoIntercept({CommonParamsInterceptor.class, SecurityInterceptor.class})
    Call<CoreResponse<DynamicHostResponse>> getDynamicHostConfig(@a DynamicHostRequest dynamicHostRequest);
}
