/*
 * Implements HistoryStore as one Boolean per key in an MMKV store opened lazily under the
 * "persona_business" account, the same qualifier that TaskHistoryRepository and
 * BaseBusinessTaskEventProcessor use to look up an injected HistoryStore. A key that was never
 * saved loads as false.
 */
package com.oplus.persona.business.engine.core.data.repository

import com.oplus.persona.business.engine.core.data.model.HistoryStore
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.mmkv.MmkvStore

class TaskHistoryStateStore : HistoryStore<String, Boolean> {
    companion object {
        private const val TAG = "ai.engine.business.TaskHistoryStateSharedArea"
    }

    private val storage by lazy { MmkvStore("persona_business") }

    override suspend fun save(key: String, value: Boolean): Boolean {
        PsnLog.debug(TAG, "save task history state, key is $key, data is $value")
        // A fresh delegate bound to the key with default false is created per call; assigning to
        // it performs the write.
        var saveDelegate by storage.createProperty(key, false)
        saveDelegate = value
        return true
    }

    override suspend fun load(key: String): Boolean {
        PsnLog.debug(TAG, "query, key is $key")
        val queryDelegate by storage.createProperty<Boolean>(key, false)
        // Reading the delegate reads the stored value, or false if the key was never saved.
        return queryDelegate
    }
}
