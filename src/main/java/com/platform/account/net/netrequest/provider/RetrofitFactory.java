/*
 * Builds Retrofit instances that share one converter setup, each on its own new OkHttpClient from
 * ApiClientProvider; the factory itself is a lazily created singleton.
 */
package com.platform.account.net.netrequest.provider;

import com.platform.account.net.AccountNetRuntime;
import com.platform.account.net.netrequest.converter.CloudGsonConverterFactory;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * description: 简单工厂，统一Retrofit配置
 */
public class RetrofitFactory {

    public static volatile RetrofitFactory instance;

    /**
     * Double-checked locking: the volatile field makes the constructed instance visible to other
     * threads once the inner null check has created it.
     */
    public static RetrofitFactory getInstance() {
        if (instance == null) {
            synchronized (RetrofitFactory.class) {
                if (instance == null) {
                    instance = new RetrofitFactory();
                }
            }
        }
        return instance;
    }

    public final Retrofit createRetrofit(String baseUrl) {

        return buildRetrofit(baseUrl, ApiClientProvider.getOkHttpClient());
    }

    public final Retrofit buildRetrofit(String baseUrl, OkHttpClient client) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl);
        builder.client(client);
        if (AccountNetRuntime.getConfig() != null) {
            AccountNetRuntime.getConfig().getRetrofitConfig();
        }

        builder.addConverterFactory(CloudGsonConverterFactory.create());
        return builder.build();
    }

    /**
     * Nothing is cached, so each call creates both a new Retrofit and a new OkHttpClient.
     */
    public Retrofit getRetrofit(String baseUrl) {
        return createRetrofit(baseUrl);
    }
}
