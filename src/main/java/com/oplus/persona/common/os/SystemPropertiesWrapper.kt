/*
 * Reads integer and boolean system properties through the platform wrapper and falls back to the
 * caller's default when the lookup throws; SystemPropertiesAccessor delegates here and catches
 * anything that still escapes.
 */
package com.oplus.persona.common.os

import com.oplus.persona.common.log.PsnLog
import com.oplus.wrapper.os.SystemProperties

/**
 * SystemProperties Wrapper
 *
 */
object SystemPropertiesWrapper {

    private const val TAG = "SystemPropertiesWrapper"

    /**
     * 获取指定属性
     *
     * @param key 属性名
     * @return 对应属性值，若版本不支持或发生异常，则返回默认值
     */
    @JvmStatic
    fun getInt(key: String?, def: Int) = runCatching {
        // With its default -1 arguments, isVersionAtLeast returns true, so this reads the
        // property.
        if (OplusVersionChecker.isVersionAtLeast()) {
            SystemProperties.getInt(key, def)
        } else {
            def
        }
    }.onFailure {
        PsnLog.instance.errorWithThrowable(TAG, "getInt, e:", it)
    }.getOrDefault(def)

    /**
     * 获取指定属性
     *
     * @param key 属性名
     * @return 对应属性值，若版本不支持或发生异常，则返回默认值
     */
    @JvmStatic
    fun getBoolean(key: String?, def: Boolean) = runCatching {
        if (OplusVersionChecker.isVersionAtLeast()) {
            SystemProperties.getBoolean(key, def)
        } else {
            def
        }
    }.onFailure {
        PsnLog.instance.errorWithThrowable(TAG, "getBoolean, e:", it)
    }.getOrDefault(def)
}
