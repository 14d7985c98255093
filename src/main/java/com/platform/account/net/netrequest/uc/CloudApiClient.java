/*
 * Assembles an OkHttpClient and a Retrofit from a Builder, creating each lazily on first request
 * and caching it. getRetrofit calls getOkHttpClient, which sets timeouts, applies SSL settings
 * from a NetworkConfig, builds the interceptor chain and attaches event listeners. The chain is
 * built in one LinkedList by inserting at a moving insertIndex: extension first-slot interceptors,
 * then header, common params and security, then extension before-encrypt interceptors, logging and
 * trace, then extension last-slot interceptors. Anything already in the list ends up after all of
 * these.
 */
package com.platform.account.net.netrequest.uc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.platform.account.net.AccountNetRuntime;
import com.platform.account.net.app.AppEnv;
import com.platform.account.net.config.BizHeaderConfig;
import com.platform.account.net.log.NetLogger;
import com.platform.account.net.netrequest.header.DefaultHeaderConfig;
import com.platform.account.net.netrequest.interceptor.CloudLoggingInterceptor;
import com.platform.account.net.netrequest.interceptor.CommonParamsInterceptor;
import com.platform.account.net.netrequest.interceptor.SecurityInterceptor;
import com.platform.account.net.utils.OkHttpUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * description: 构建带默认拦截器链的OkHttpClient与Retrofit
 */
public final class CloudApiClient {

    public OkHttpClient okHttpClient;
    public final boolean sslEnabled;
    /**
     * This is the builder's own list object, not a copy; addDefaultInterceptors inserts into it,
     * so the builder's list changes too.
     */
    public final LinkedList<Interceptor> interceptors;
    public final String baseUrl;
    public final CallAdapter.Factory callAdapterFactory;
    public Retrofit retrofit;
    /**
     * Taken from the static Builder.configRef rather than from the builder instance, so every
     * client built shares whatever config that field holds at construction.
     */
    public final WeakReference<NetworkConfig> configRef;
    public final Object tag;
    public final BizHeaderConfig headerConfig;
    /**
     * Next insertion position in interceptors; addDefaultInterceptors starts it at 0 when the
     * builder left it null, and each insertion advances it by the number of interceptors added.
     */
    public AtomicInteger insertIndex;
    public EventListener eventListener;
    public EventListener.Factory eventListenerFactory;
    public final List<InterceptorExtension> extensions;
    public CloudApiClient(final CloudApiClient.Builder builder) {
        this.sslEnabled = builder.enableSsl;
        this.baseUrl = builder.baseUrl;
        this.interceptors = builder.interceptors;
        this.configRef = Builder.configRef;
        this.tag = builder.tag;
        this.headerConfig = builder.headerConfig;
        this.insertIndex = builder.insertIndex;
        this.eventListener = builder.eventListener;
        this.eventListenerFactory = builder.eventListenerFactory;
        this.extensions = builder.extensions;
        this.callAdapterFactory = CloudApiClient.Builder.getCallAdapterFactory(builder);
    }

    /**
     * Inserts each extension's insertFirst list at insertIndex and advances the index by its size,
     * so registration order is kept: extensions returning [A] and [B, C] from index 0 give A, B, C
     * and leave the index at 3.
     */
    public final void addFirstInterceptors() {
        for (InterceptorExtension extension : extensions) {
            List<Interceptor> insertInterceptors = extension.insertFirst();
            interceptors.addAll(insertIndex.getAndAdd(insertInterceptors.size()), insertInterceptors);
        }
    }

    /**
     * Uses the same insertion scheme for each extension's insertLast list; addDefaultInterceptors
     * calls this after the trace interceptor is placed.
     */
    public final void addLastInterceptors() {
        for (InterceptorExtension extension : extensions) {
            List<Interceptor> insertInterceptors = extension.insertLast();
            interceptors.addAll(insertIndex.getAndAdd(insertInterceptors.size()), insertInterceptors);
        }
    }

    /**
     * Uses the same scheme for insertBeforeEncrypt lists, which land after SecurityInterceptor and
     * before the logging interceptor.
     */
    public final void addBeforeEncryptInterceptors() {
        for (InterceptorExtension extension : extensions) {
            List<Interceptor> insertInterceptors = extension.insertBeforeEncrypt();
            interceptors.addAll(insertIndex.getAndAdd(insertInterceptors.size()), insertInterceptors);
        }
    }

    public final void applyInterceptors(OkHttpClient.Builder okHttpClientBuilder) {
        if (!(ListUtils.isNullOrEmpty(this.interceptors))) {
            for (Interceptor interceptor : this.interceptors) {
                okHttpClientBuilder.addInterceptor(interceptor);
            }
        }
    }

    public final CloudLoggingInterceptor createLoggingInterceptor() {
        CloudLoggingInterceptor interceptor = new CloudLoggingInterceptor(message -> {
            NetLogger.d("Net", message);
        });
        if (AccountNetRuntime.getConfig() != null && AccountNetRuntime.getConfig().getAppEnv() != AppEnv.RELEASE) {
            interceptor.setLevel(CloudLoggingInterceptor.Level.BODY);
        } else {
            interceptor.setLevel(CloudLoggingInterceptor.Level.BASIC);
        }
        return interceptor;
    }

    /**
     * Falls back to DefaultHeaderConfig when the builder gave no header config, while the trace
     * interceptor below receives the raw value, which may be null.
     */
    public final HeaderInterceptor createHeaderInterceptor() {
        BizHeaderConfig config = headerConfig;
        if (config == null) {
            config = new DefaultHeaderConfig();
        }
        return new HeaderInterceptor(AccountNetRuntime.getContext(), config);
    }

    public final Interceptor createTraceInterceptor() {
        return  new TraceInterceptor(headerConfig);
    }

    public final Gson createGson() {
        return new GsonBuilder()
                .create();
    }

    /**
     * Builds the client once and caches it, so later changes to builder settings or extensions
     * have no effect. addDefaultInterceptors runs only on this first build, which keeps each
     * default interceptor from being inserted twice.
     */
    public OkHttpClient getOkHttpClient() {
        if (this.okHttpClient == null) {

            OkHttpClient.Builder okHttpClientBuilder = createOkHttpBuilder();

            applySslConfig(okHttpClientBuilder);

            addDefaultInterceptors();

            applyInterceptors(okHttpClientBuilder);

            applyEventListeners(okHttpClientBuilder);

            this.okHttpClient = okHttpClientBuilder.build();
        }
        return this.okHttpClient;
    }

    /**
     * Also cached after the first call; it uses getOkHttpClient, so the Retrofit and this instance
     * share one client.
     */
    public Retrofit getRetrofit() {

        if (this.retrofit == null) {

            //------------------------构建 Gson ----------------------
            Gson gson = createGson();

            Retrofit.Builder retrofitBuilder = createRetrofitBuilder(gson);

            //------------------------构建 Retorfit ----------------------
            this.retrofit = retrofitBuilder
                    .client(this.getOkHttpClient())
                    .build();
        }
        return this.retrofit;
    }

    /**
     * Retrofit tries factories in the order they are added, so the NetworkConfig converter is
     * tried before the Gson one, and the config's call adapter before the builder's.
     */
    public final Retrofit.Builder createRetrofitBuilder(Gson gson) {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        if (configRef != null && configRef.get() != null) {
            NetworkConfig config = configRef.get();
            if (config.getConvertFactory() != null) {
                retrofitBuilder.addConverterFactory(config.getConvertFactory());
            }
            if (config.getCallAdapterFactory() != null) {
                retrofitBuilder.addCallAdapterFactory(config.getCallAdapterFactory());
            }
        }
        if (callAdapterFactory != null) {
            retrofitBuilder.addCallAdapterFactory(callAdapterFactory);
        }

        retrofitBuilder
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(this.baseUrl);
        return retrofitBuilder;
    }

    /**
     * Connect timeout is 5 seconds; read and write are 30 seconds.
     */
    public OkHttpClient.Builder createOkHttpBuilder() {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        okHttpClientBuilder.connectTimeout(5L, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);
        return okHttpClientBuilder;
    }

    public final void addDefaultInterceptors() {
        if (insertIndex == null) {
            insertIndex = new AtomicInteger(0);
        }

        addFirstInterceptors();

        // With two first-slot interceptors already inserted the index is 2, so header goes to
        // position 2, params to 3 and security to 4, leaving the index at 5.
        interceptors.add(insertIndex.getAndIncrement(),createHeaderInterceptor());
        interceptors.add(insertIndex.getAndIncrement(),new CommonParamsInterceptor()) ;
        interceptors.add(insertIndex.getAndIncrement(),new SecurityInterceptor());

        addBeforeEncryptInterceptors();

        interceptors.add(insertIndex.getAndIncrement(),createLoggingInterceptor());
        interceptors.add(insertIndex.getAndIncrement(),createTraceInterceptor());

        addLastInterceptors();
    }

    /**
     * OkHttp installs a listener as a factory, so when both are set the factory applied second
     * replaces the listener.
     */
    public final void applyEventListeners(OkHttpClient.Builder okHttpClientBuilder) {
        if (eventListener != null) {
            okHttpClientBuilder.eventListener(eventListener);
        }
        if (eventListenerFactory != null) {
            okHttpClientBuilder.eventListenerFactory(eventListenerFactory);
        }
    }

    /**
     * Does nothing without a live NetworkConfig. With one, OkHttpUtils.configure always runs with
     * the tag. The config's SSL factory, trust manager and hostname verifier are applied only when
     * SSL is enabled on the builder, the config reports no encryption, and all three are non-null.
     */
    public final void applySslConfig(OkHttpClient.Builder okHttpClientBuilder) {
        if (configRef != null && configRef.get() != null) {
            OkHttpUtils.configure(AccountNetRuntime.getContext(),okHttpClientBuilder, this.tag);

            NetworkConfig config = configRef.get();
            if (sslEnabled && !config.isEncryption()) {
                SSLSocketFactory socketFactory = config.getSSLSocketFactory();
                X509TrustManager trustManager = config.getTrustManager();
                HostnameVerifier hostnameVerifier = config.getHostnameVerifier();
                if (socketFactory != null && trustManager != null && hostnameVerifier != null) {
                    okHttpClientBuilder.sslSocketFactory(socketFactory, trustManager);
                    okHttpClientBuilder.hostnameVerifier(hostnameVerifier).sslSocketFactory(socketFactory, trustManager);
                }
            }
        }
    }

    public static final class Builder {

        public final List<InterceptorExtension> extensions;
        public final String baseUrl;
        public final LinkedList<Interceptor> interceptors;
        public boolean enableSsl;
        public static WeakReference<NetworkConfig> configRef;
        public CallAdapter.Factory callAdapterFactory;
        public Object tag;
        public BizHeaderConfig headerConfig;
        public AtomicInteger insertIndex;
        public EventListener eventListener;
        public EventListener.Factory eventListenerFactory;

        public Builder(String baseUrl) {
            this.baseUrl = baseUrl;
            this.interceptors = new LinkedList<Interceptor>();
            this.extensions = new ArrayList<InterceptorExtension>();
        }

        public static CallAdapter.Factory getCallAdapterFactory(Builder builder) {
            return builder.callAdapterFactory;
        }

        public CloudApiClient build() {
            return new CloudApiClient(this);
        }

        /**
         * A null header config is ignored, keeping any value set earlier.
         */
        public Builder setHeaderConfig(BizHeaderConfig headerConfig) {
            if (headerConfig == null) {
                return this;
            }
            this.headerConfig = headerConfig;
            return this;
        }

        public Builder setEnableSsl(boolean enableSsl) {
            this.enableSsl = enableSsl;
            return this;
        }
    }
    /**
     * Each default returns a new empty list, so an extension only overrides the slots it wants to
     * fill.
     */
    public interface InterceptorExtension {
        default List<Interceptor> insertLast() {
            return new ArrayList<Interceptor>();
        }

        default List<Interceptor> insertFirst() {
            return new ArrayList<Interceptor>();
        }

        default List<Interceptor> insertBeforeEncrypt() {
            return new ArrayList<Interceptor>();
        }
    }
}
