/*
 * Wraps one MMKV instance per mmap ID, opened lazily with the given process mode, and hands out
 * MmkvProperty delegates bound to that instance.
 */
package com.oplus.persona.common.mmkv

import com.tencent.mmkv.MMKV

@Suppress("MagicNumber", "UNUSED")
class MmkvStore(
    private val mmapId: String,
    private val processMode: Int = MMKV.MULTI_PROCESS_MODE
) {

    private val lazyMmkv: Lazy<MMKV> = lazy {
        MMKV.mmkvWithID(
            /* mmapID = */ mmapId,
            /* mode = */ processMode
        )
    }

    /**
     * Passing mmkv forces the lazy store open, so creating a property opens the store before the
     * property is ever read.
     */
    fun <T> createProperty(key: String, defaultValue: T): MmkvProperty<T> =
        MmkvProperty(
            mmkv = mmkv,
            key = key,
            defaultValue = defaultValue
        )

    val mmkv: MMKV
        get() {
            return lazyMmkv.value
        }

    fun removeValue(key: String) {
        mmkv.removeValueForKey(key)
    }

}
