package com.oplus.persona.common.utils

import com.oplus.persona.common.mmkv.MmkvStore
import java.util.concurrent.ConcurrentHashMap

/**
 * String values in MMKV, one store per table; a null value removes the key.
 */
object KeyValueStore {
    private val stores = ConcurrentHashMap<String, MmkvStore>()

    private fun store(table: String) = stores.getOrPut(table) { MmkvStore(table) }

    fun put(table: String, key: String, value: String?) {
        if (value == null) store(table).removeValue(key) else store(table).mmkv.putString(key, value)
    }

    operator fun get(table: String, key: String, def: String?): String? = store(table).mmkv.getString(key, def)
}
