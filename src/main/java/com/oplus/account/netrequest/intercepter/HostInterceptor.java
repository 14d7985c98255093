/*
 * Records a domain string taken from each request's URL with DomainManager and, when DomainManager
 * holds a non-empty global domain, sends the request on with its URL rebuilt from the original
 * plus three values read from the parsed global domain. Ignored requests, and requests made while
 * no global domain is set, go on unchanged.
 */
package com.oplus.account.netrequest.intercepter;

import android.text.TextUtils;

import com.oplus.account.netrequest.mgr.DomainManager;
import com.oplus.account.netrequest.utils.LogUtils2;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * intercept host and set global domain.
 */
public class HostInterceptor extends BaseInterceptor {
    private static final String TAG = "AcIntercept.Host";

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();

        if (isIgnoreIntercept(original)) {
            LogUtils2.debug(TAG, "ignore intercept!");
            return chain.proceed(original);
        }

        //obtain the old domain
        String oldHostDomain = original.url().s() + original.url().i();
        // The current domain is recorded before the empty check, so it is updated even when the
        // host is not changed.
        DomainManager.getInstance().setCurrentDomain(oldHostDomain);
        //obtain the new domain
        String globalHostDomain = DomainManager.getInstance().getGlobalDomain();
        if (TextUtils.isEmpty(globalHostDomain)) {
            LogUtils2.debug(TAG, "ignore intercept: global domain empty!");
            return chain.proceed(original);
        }

        LogUtils2.debug(TAG, "change host to : " + globalHostDomain);

        //create builder
        Request.Builder builder = original.newBuilder();
        HttpUrl originUrl = original.url();

        //change host
        HttpUrl newUrl = HttpUrl.m(globalHostDomain);

        // The builder starts from the original URL, so whatever the three calls do not replace
        // carries over.
        HttpUrl.Builder newUrlBuilder = originUrl.newBuilder().q(newUrl.s()).g(newUrl.i()).m(newUrl.o());

        return chain.proceed(builder.url(newUrlBuilder.build()).build());
    }

}
