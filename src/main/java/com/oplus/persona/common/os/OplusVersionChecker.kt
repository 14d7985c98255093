/*
 * Caches the OplusBuild SDK version and sub-version on first access and compares them with a
 * required minimum; an unknown value (-1) on either side counts as supported.
 */
package com.oplus.persona.common.os

/**
 * 对OPlus定制版本做一些兼容性检测
 *
 */
object OplusVersionChecker {

    private val supportedFlag = lazy {
        true
    }

    private val sdkVersionLazy = lazy {
        BuildVersionHelper.getOplusSdkVersion()
    }

    private val subSdkVersionLazy = lazy {
        BuildVersionHelper.getOplusSubSdkVersion()
    }

    val sdkVersion: Int get() = sdkVersionLazy.value

    val subSdkVersion: Int get() = subSdkVersionLazy.value

    /***
     * 判断是否是支持的历史版本以上，若历史版本或当前版本为-1，则默认为支持
     *
     * @param historySdk 判断的版本
     * @param historySubSdk 判断的子版本号
     */
    fun isVersionAtLeast(historySdk: Int = -1, historySubSdk: Int = -1) = when {
        // Because && binds tighter than ||, a device at 26.0 fails a 26.1 requirement while 26.3
        // or 27.0 pass; a call with no arguments always returns true.
        historySdk == -1 || historySubSdk == -1 -> true
        sdkVersion == -1 || subSdkVersion == -1 -> true
        else -> sdkVersion == historySdk && subSdkVersion >= historySubSdk || sdkVersion > historySdk
    }

    @JvmStatic
    fun getSafeValbeRenVersion(): Int {
        return runCatching {
            BuildVersionHelper.getValbeRenVersion()
        }.getOrDefault(0)
    }
}
