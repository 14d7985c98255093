/*
 * Supplies the encryption flag, TLS objects and Retrofit factories that CloudApiClient reads
 * through a weak reference; the TLS objects are applied only when isEncryption returns false.
 */
package com.platform.account.net.netrequest.uc;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import retrofit2.CallAdapter;
import retrofit2.Converter;

public interface NetworkConfig {

    boolean isDebug();

    /**
     * 是否开启加密
     */
    boolean isEncryption();

    /**
     * 获取证书/密钥
     */
    SSLSocketFactory getSSLSocketFactory();

    /**
     * 获取信任证书管理
     */
    X509TrustManager getTrustManager();

    /**
     * 获取域名验证
     */
    HostnameVerifier getHostnameVerifier();

    Converter.Factory getConvertFactory();

    CallAdapter.Factory getCallAdapterFactory();
}
