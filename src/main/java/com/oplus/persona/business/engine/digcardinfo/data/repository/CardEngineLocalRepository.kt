/*
 * Stores one string per AppDataKey in KeyValueStore, using engineId as the store name and engineId
 * joined with itemKey as the entry key.
 */
package com.oplus.persona.business.engine.digcardinfo.data.repository

import com.oplus.persona.business.engine.core.data.model.HistoryStore
import com.oplus.persona.business.engine.digcardinfo.data.model.AppDataKey
import com.oplus.persona.common.ext.joinKey
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.utils.KeyValueStore

class CardEngineLocalRepository : HistoryStore<AppDataKey, String?> {
    private companion object {
        private const val TAG = "CardEngineLocalRepository"
    }

    /**
     * Load and save build the same composite key, so a value saved for a key is read back by load
     * with that key.
     */
    override suspend fun load(key: AppDataKey): String? {
        PsnLog.debug(TAG, "query status, key is $key")
        return KeyValueStore.get(key.engineId, key.engineId.joinKey(key.itemKey), "")
    }

    override suspend fun save(key: AppDataKey, value: String?): Boolean {
        PsnLog.debug(TAG, "save status, key is $key, data = $value")
        KeyValueStore.put(key.engineId, key.engineId.joinKey(key.itemKey), value)
        return true
    }
}
