package com.oplus.persona.common.os

import com.oplus.persona.common.log.PsnLog

/**
 * Android 系统属性访问器
 *
 */
object SystemPropertiesAccessor {

    /**
     * 获取指定属性
     *
     * @param key 属性名
     * @param def 默认值
     * @return 对应属性值，若发生异常，则返回默认值
     */
    fun getInt(key: String?, def: Int): Int = try {
        // The wrapper already catches and logs its own failures, so this catch only covers
        // exceptions that escape it; either way the caller gets def.
        SystemPropertiesWrapper.getInt(key, def)
    } catch (e: Exception) {
        PsnLog.instance.errorWithThrowable(TAG, "getInt, e:", e)
        def
    }

    /**
     * 获取指定属性
     *
     * @param key 属性名
     * @param def 默认值
     * @return 对应属性值，若发生异常，则返回默认值
     */
    fun getBoolean(key: String?, def: Boolean): Boolean = try {
        SystemPropertiesWrapper.getBoolean(key, def)
    } catch (e: Exception) {
        PsnLog.instance.errorWithThrowable(TAG, "getBoolean, e:", e)
        def
    }

    private const val TAG = "ASystemProperties"
}
