/*
 * Lets a Kotlin property be delegated to one MMKV key. Reads and writes pick a typed MMKV call by
 * runtime type, and any other type is stored as a JSON string through JsonUtils.
 */
package com.oplus.persona.common.mmkv

import com.oplus.persona.common.utils.JsonUtils
import com.tencent.mmkv.MMKV
import kotlin.reflect.KProperty

@Suppress("UNUSED")
class MmkvProperty<T>(private val mmkv: MMKV, private val key: String, private val defaultValue: T) {

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // The branch follows the default's type, not what was stored. A key written as one type
        // and read with a default of another type therefore goes through a different accessor.
        when (defaultValue) {
            is Int -> return mmkv.getInt(key, defaultValue) as T
            is Long -> return mmkv.getLong(key, defaultValue) as T
            is Float -> return mmkv.getFloat(key, defaultValue) as T
            is Boolean -> return mmkv.getBoolean(key, defaultValue) as T
            is Double -> return mmkv.decodeDouble(key, defaultValue) as T
            is String -> {
                val result = mmkv.getString(key, defaultValue) ?: return defaultValue
                return result as T
            }
        }
        val json = mmkv.getString(
            key,
            null
        ) ?: return defaultValue
        // A collection or map default gives no element type, so it is read as a plain list or map.
        val type = defaultValue?.takeUnless { it is Collection<*> || it is Map<*, *> }?.javaClass ?: Any::class.java
        return JsonUtils.fromJson(json, type) as T
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // Here the branch follows the new value's runtime type, so a null value or any
        // non-primitive value takes the JSON branch.
        when (value) {
            is Int -> mmkv.putInt(key, value)
            is Long -> mmkv.putLong(key, value)
            is Double -> mmkv.encode(key, value)
            is Float -> mmkv.putFloat(key, value)
            is String -> mmkv.putString(key, value)
            is Boolean -> mmkv.putBoolean(key, value)
            else -> mmkv.putString(key, JsonUtils.toJson(value))
        }
    }

}
