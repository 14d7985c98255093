/*
 * Keeps one MmkvStore per mmap ID and reads, writes or removes single keys through a property
 * delegate that the store creates.
 */
package com.oplus.persona.business.clean.data.repository

import com.oplus.persona.common.mmkv.MmkvStore
import java.util.concurrent.ConcurrentHashMap

internal object MmkvRepository {
    private val stores = ConcurrentHashMap<String, MmkvStore>()

    /**
     * Creates the store on the first use of an ID and reuses it for later calls.
     */
    private fun getStore(mmapId: String): MmkvStore = stores.getOrPut(mmapId) { MmkvStore(mmapId) }
    fun <T> put(mmapId: String, key: String, t: T) {
        var saveDelegate by getStore(mmapId).createProperty(key, t)
        saveDelegate = t
    }

    operator fun <T> get(mmapId: String, key: String, t: T): T {
        val result by getStore(mmapId).createProperty(key, t)
        return result
    }

    fun remove(mmapId: String, key: String) {
        getStore(mmapId).removeValue(key)
    }
}
