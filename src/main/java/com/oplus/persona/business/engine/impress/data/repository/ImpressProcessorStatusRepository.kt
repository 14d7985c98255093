/*
 * Keeps processor status strings by key in an MMKV store named persona_business, through the
 * HistoryStore interface. Each load or save binds a delegated property to the key with an empty
 * default, so a key never saved loads as that default. Save reports true every time.
 */
package com.oplus.persona.business.engine.impress.data.repository

import com.oplus.persona.business.engine.core.data.model.HistoryStore
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.mmkv.MmkvStore

class ImpressProcessorStatusRepository : HistoryStore<String, String> {
    companion object {
        private const val LOG_TAG = "ai.engine.business.impress.ImpressProcessorStatusRepository"
    }

    /**
     * Lazy, so the store is opened on the first load or save, not when the repository is built.
     */
    private val storage: MmkvStore by lazy {
        MmkvStore("persona_business")
    }

    override suspend fun load(key: String): String {
        PsnLog.debug(LOG_TAG, "query, key is $key")
        val queryDelegate: String by storage.createProperty(
            key, ""
        )
        return queryDelegate
    }

    override suspend fun save(key: String, data: String): Boolean {
        PsnLog.debug(LOG_TAG, "save status, key is $key, data is $data")
        var saveDelegate: String by storage.createProperty(
            key, ""
        )
        saveDelegate = data
        return true
    }

}
