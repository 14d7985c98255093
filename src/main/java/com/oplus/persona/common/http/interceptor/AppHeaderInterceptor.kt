/*
 * Adds a fixed set of device, build, region and app headers to every outgoing request, then passes
 * the request on down the OkHttp chain. The OTA version and app version are read once, on the
 * first request, and reused after that. The timestamp, region, language and device id are read
 * again for each call, so they follow changes while the process runs.
 */
package com.oplus.persona.common.http.interceptor

import android.os.Build
import com.oplus.os.OplusBuild
import com.oplus.persona.common.aiclient.DeviceInfo
import com.oplus.persona.common.aiclient.RegionUtil
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.utils.AppInfoUtil
import okhttp3.Interceptor
import okhttp3.Response

internal class AppHeaderInterceptor : Interceptor {

    companion object {
        private fun readOtaVersion(): String {
            return RegionUtil.getSystemProperty("ro.build.version.ota", "15.1.0")
        }

        private fun getAppVersion(): String {
            return AppInfoUtil.getAppVersionName()
        }
    }

    /**
     * Lazy, so the system property is read only once per interceptor instance, on the first
     * intercept call.
     */
    private val otaVersion: String by lazy {
        readOtaVersion()
    }

    private val apkVersion: String by lazy {
        getAppVersion()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // addHeader appends rather than replaces, so a header the caller already set, such as
        // Content-Type, is sent twice. When getLanguage returns null, the language header is sent
        // as an empty string.
        val newRequest = chain.request().newBuilder()
            .addHeader("model", Build.MODEL)
            .addHeader("timestamp", "${System.currentTimeMillis()}")
            .addHeader("otaVersion", otaVersion)
            .addHeader("colorOSVersion", OplusBuild.VERSION.SDK_VERSION.toString())
            .addHeader("androidVersion", Build.VERSION.RELEASE)
            .addHeader("sdkVersion", Build.VERSION.RELEASE)
            .addHeader("duid", DeviceInfo.getDuId(AppContextHolder.appContext))
            .addHeader("ORegion", RegionUtil.getRegion())
            .addHeader("language", RegionUtil.getLanguage() ?: "")
            .addHeader("apkVersion", apkVersion)
            .addHeader("personaSdkVersion", "1.5.0-beta560b6d3")
            .addHeader("Cache-Control", "no-cache")
            .addHeader("Connection", "keep-alive")
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "application/json")
            .build()
        return chain.proceed(newRequest)
    }
}
