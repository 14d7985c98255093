/*
 * Turns a ClientConfig into an OkHttpClient by copying its settings onto a new
 * OkHttpClient.Builder. ClientConfig.create fills only the interceptor list and leaves 30-second
 * timeouts and null socket, SSL and listener settings. Callers that need more must assign the
 * public fields before calling createClient. createClient reads each value through the static
 * accessors and skips null settings, so OkHttp's own defaults stay in place.
 */
package com.platform.account.net.netrequest.provider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import com.platform.account.net.AccountNetRuntime;

import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class OkHttpClientFactory {

    /**
     * A null configuration gives a plain client with OkHttp defaults; otherwise timeouts are
     * always applied, and every other setting only when it is non-null.
     */
    public static OkHttpClient createClient(ClientConfig configuration) {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (configuration == null) {
            return builder.build();
        }
        // Timeout set
        builder.connectTimeout(ClientConfig.getConnectTimeout(configuration), TimeUnit.SECONDS);
        // All three timeouts are read as seconds, so the default of 30 means 30 seconds each for
        // connect, read and write.
        builder.readTimeout(ClientConfig.getReadTimeout(configuration), TimeUnit.SECONDS);
        builder.writeTimeout(ClientConfig.getWriteTimeout(configuration), TimeUnit.SECONDS);

        // Socket factory config set
        if (ClientConfig.getSocketFactory(configuration) != null) {
            builder.socketFactory(ClientConfig.getSocketFactory(configuration));
        }

        // SSL set
        if (ClientConfig.getSslSocketFactory(configuration) != null && ClientConfig.getTrustManager(configuration) != null) {
            // The SSL socket factory is applied only together with its trust manager; if either
            // one is null, neither is set.
            builder.sslSocketFactory( ClientConfig.getSslSocketFactory(configuration), ClientConfig.getTrustManager(configuration));
        }
        if (ClientConfig.getHostnameVerifier(configuration) != null) {
            // The hostname verifier is applied on its own, whether or not the SSL pair was set.
            builder.hostnameVerifier(ClientConfig.getHostnameVerifier(configuration));
        }

        // Listen set
        if (ClientConfig.getEventListener(configuration) != null) {
            builder.eventListener(ClientConfig.getEventListener(configuration));
        }
        // OkHttp installs an event listener by wrapping it in a factory, so when both are present
        // the factory set here replaces the listener set above.
        if (ClientConfig.getEventListenerFactory(configuration) != null) {
            builder.eventListenerFactory(ClientConfig.getEventListenerFactory(configuration));
        }

        // Interceptors set
        if (ClientConfig.getInterceptors(configuration) != null) {
            // The cast is needed because getInterceptors returns a raw List; interceptors are
            // added in list order, which is the order OkHttp runs them.
            for (Interceptor interceptor : (List<Interceptor>) ClientConfig.getInterceptors(configuration)) {
                builder.addInterceptor(interceptor);
            }
        }
        return builder.build();
    }


    public static class ClientConfig {

        public List<Interceptor> interceptors;

        public int connectTimeout = 30;

        public int readTimeout = 30;

        public int writeTimeout = 30;

        public SocketFactory socketFactory;

        public SSLSocketFactory sslSocketFactory;

        public X509TrustManager trustManager;

        public HostnameVerifier hostnameVerifier;

        public EventListener eventListener;

        public EventListener.Factory eventListenerFactory;

        /**
         * Copies the caller's list into a new ArrayList, so later changes to that list don't reach
         * this config; a null list gives an empty one.
         */
        public  ClientConfig(List<Interceptor> configInterceptors) {

            interceptors = new ArrayList<>();
            if (configInterceptors != null) {
                interceptors.addAll(configInterceptors);
            }

            if (AccountNetRuntime.getConfig() != null) {
                AccountNetRuntime.getConfig().getOkHttpClientConfig();
            }
        }

        /**
         * The static accessors dereference the passed config directly, which is why createClient
         * checks for null before calling them.
         */
        public static int getConnectTimeout(ClientConfig clientConfig) {
            return clientConfig.connectTimeout;
        }

        public static int getReadTimeout(ClientConfig clientConfig) {
            return clientConfig.readTimeout;
        }

        public static int getWriteTimeout(ClientConfig clientConfig) {
            return clientConfig.writeTimeout;
        }

        public static SocketFactory getSocketFactory(ClientConfig clientConfig) {
            return clientConfig.socketFactory;
        }

        public static SSLSocketFactory getSslSocketFactory(ClientConfig clientConfig) {
            return clientConfig.sslSocketFactory;
        }

        public static X509TrustManager getTrustManager(ClientConfig clientConfig) {
            return clientConfig.trustManager;
        }

        public static HostnameVerifier getHostnameVerifier(ClientConfig clientConfig) {
            return clientConfig.hostnameVerifier;
        }

        public static EventListener getEventListener(ClientConfig clientConfig) {
            return clientConfig.eventListener;
        }

        public static EventListener.Factory getEventListenerFactory(ClientConfig clientConfig) {
            return clientConfig.eventListenerFactory;
        }

        public static List getInterceptors(ClientConfig clientConfig) {
            return clientConfig.interceptors;
        }

        public static ClientConfig create(List<Interceptor> configInterceptors) {
            return new ClientConfig(configInterceptors);
        }

    }
}
