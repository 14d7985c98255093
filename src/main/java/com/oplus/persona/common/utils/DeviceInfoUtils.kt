/*
 * Answers device questions from platform sources: the OS version code, whether a GP system feature
 * is present, and whether the build characteristics mark a tablet. The version is a lazy property.
 * It reads the newer build class once and falls back to a reflective lookup of the older build
 * class, so only the first read pays the cost. Each lookup that can throw is caught and logged,
 * and the failure becomes 0 or false.
 */
package com.oplus.persona.common.utils

import com.oplus.os.OplusBuild
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog
import com.oplus.wrapper.os.SystemProperties

/**
 * 设备相关的工具方法
 */
object DeviceInfoUtils {

    private const val TAG = "DeviceInfoUtils"

    /**
     * 获取 R 之前的OS版本号，版本号来源于 com.color.os.ColorBuild
     */
    @JvmStatic
    fun getOsVersionCodeBeforeR(): Int {
        var oplusVersion = 0
        try {
            val oppoBuildClass = Class.forName("com.color.os.ColorBuild")
            val method = oppoBuildClass.getDeclaredMethod("getColorOSVERSION")
            // The looked-up method is called with the Class object as its receiver, which a static
            // method ignores. A non-Int result throws ClassCastException, and the catch then
            // leaves the version at 0.
            oplusVersion = method.invoke(oppoBuildClass) as Int
        } catch (t: Throwable) {
            PsnLog.error(TAG, "getOSVersionCodeBeforeR, error: ${t.message}")
        }
        return oplusVersion
    }

    /**
     * 判断当前设备是否支持GP
     */
    @JvmStatic
    fun isGpSupported(): Boolean {
        val pm = AppContextHolder.getAppContext().packageManager
        return pm.hasSystemFeature("oplus.software.support_gp.product_full")
    }

    /**
     * 当前运行设备是否是平板设备
     */
    @JvmStatic
    fun isTabletDevice(): Boolean {
        return try {
            val characteristics = SystemProperties.get("ro.build.characteristics")
            PsnLog.verbose(TAG, "characteristics:$characteristics")
            // A null or empty property counts as not a tablet. The && then skips the contains
            // check, so the second verbose log is not written.
            !characteristics.isNullOrEmpty() && characteristics.contains("tablet").also {
                PsnLog.verbose(TAG, "isTabletDevice:$it")
            }
        } catch (t: Throwable) {
            PsnLog.error(TAG, "get isTablet error: ${t.message}")
            false
        }
    }

    /**
     * 获取当前OS版本号
     */
    private val versionLazy: Lazy<Int> = lazy { loadOplusVersion() }
    val oplusVersion by versionLazy
    private fun loadOplusVersion(): Int {
        val result = try {
            // If this throws, the version comes from the pre-R ColorBuild.
            OplusBuild.VERSION.SDK_VERSION
        } catch (t: Throwable) {
            PsnLog.error(TAG, "oplusVersion, error: ${t.message}")
            getOsVersionCodeBeforeR()
        }
        PsnLog.debug(TAG, "oplusVersion=$result")
        return result
    }
}
