/*
 * Caches per-process device details: a device id resolved once by getDuId, a lazily built OkHttp
 * client, and the OTA version read through RegionUtil.
 */
package com.oplus.persona.common.aiclient

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.oplus.persona.common.log.PsnLog
import okhttp3.OkHttpClient
import java.util.UUID
import java.util.concurrent.TimeUnit

internal object DeviceInfo {

    /**
     * Null until the first getDuId call, after which every call returns this stored value.
     */
    private var duId: String? = null

    val httpClient by lazy {
        buildHttpClient()
    }

    @get:JvmName("otaVersionLazy")
    val otaVersion by lazy {
        getOtaVersion()
    }

    @JvmStatic
    @SuppressLint("HardwareIds")
    fun getDuId(context: Context): String {
        var duidStr = ""
        // Tries the stdid SDK first, then ANDROID_ID, then a random UUID, so the stored id is
        // never empty. A generated UUID is kept only in memory and changes with the process.
        if (duId == null) {
            try {
                com.oplus.stdid.sdk.a.d(context)
                val deviceId = com.oplus.stdid.sdk.a.c(context, com.oplus.stdid.bean.a.i)
                duidStr = deviceId?.a() ?: ""
            } catch (e: Throwable) {
                PsnLog.instance.errorWithThrowable("HttpUtil", "get duid error", e)
            }

            if (duidStr.isEmpty()) {
                PsnLog.instance.debug("HttpUtil", "get duid empty")
                duidStr = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
                if (duidStr.isEmpty()) duidStr = UUID.randomUUID().toString()
            }
            duId = duidStr
        }
        return duId!!
    }

    /**
     * Reads and writes may take up to 120 seconds each, while connecting gives up after 30
     * seconds.
     */
    private fun buildHttpClient(): OkHttpClient {
        return OkHttpClient().newBuilder()
            .readTimeout(120, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    private fun getOtaVersion(): String {
        // Falls back to "15.1.0" when the property is unset or cannot be read.
        return RegionUtil.getSystemProperty("ro.build.version.ota", "15.1.0")
    }
}
