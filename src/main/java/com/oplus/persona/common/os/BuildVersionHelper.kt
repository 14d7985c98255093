/*
 * Reads OplusBuild version numbers inside runCatching, so a missing or failing platform class is
 * logged and turned into a fallback instead of thrown: -1 for the SDK version and sub-version, and
 * 0 for getValbeRenVersion. OplusVersionChecker caches the first two values and treats -1 as
 * unknown. getValbeRenVersion picks its source through isAtLeastAndroidU, whose block yields true,
 * so it reads SDK_VERSION.
 */
package com.oplus.persona.common.os

import com.oplus.os.OplusBuild
import com.oplus.persona.common.log.PsnLog

/**
 * 获取 Build SDK 版本号
 *
 */
object BuildVersionHelper {

    /**
     * 获取 OplusBuild SDK 版本
     *
     * @return SDK 版本号
     */
    @JvmStatic
    fun getOplusSdkVersion() = kotlin.runCatching {
        OplusBuild.VERSION.SDK_VERSION
    }.onFailure {
        PsnLog.instance.errorWithThrowable(TAG, "getOplusSdkVersion, e:", it)
    }.getOrDefault(-1)

    /**
     * 获取 OplusBuild SDK 子版本
     *
     * @return SDK 子版本号
     */
    @JvmStatic
    fun getOplusSubSdkVersion() = kotlin.runCatching {
        OplusBuild.VERSION.SDK_SUB_VERSION
    }.onFailure {
        PsnLog.instance.errorWithThrowable(TAG, "getOplusSubSdkVersion, e:", it)
    }.getOrDefault(-1)

    /**
     * U版本 OPLUS_SDK_VERSION修改
     */
    @JvmStatic
    fun getValbeRenVersion(): Int = runCatching {
        // The choice is made inside runCatching, so an error from either source yields 0.
        if (isAtLeastAndroidU()) {
            OplusBuild.VERSION.SDK_VERSION
        } else {
            @Suppress("DEPRECATION")
            OplusBuild.getOplusOSVERSION()
        }
    }.onFailure {
        PsnLog.instance.errorWithThrowable(TAG, "getOplusOSVERSION, e:", it)
    }.getOrDefault(0)

    /**
     *
     * @return 是否是高版本
     */
    @JvmStatic
    fun isAtLeastAndroidU(): Boolean = kotlin.runCatching {
        true
    }.onFailure {
        PsnLog.instance.errorWithThrowable(TAG, "isAtLeastAndroidU, e:", it)
    }.getOrDefault(false)

    private const val TAG = "BuildWrapper"
}
