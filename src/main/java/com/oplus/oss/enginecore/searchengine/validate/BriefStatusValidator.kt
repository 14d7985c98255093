/*
 * Screens search results by a per-record status column. The column's field ID comes from the index
 * config, and any record whose status equals 2 is rejected.
 */
package com.oplus.oss.enginecore.searchengine.validate

import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.base.RecordCursor
import com.oplus.oss.enginecore.storageengine.DatabaseManager

class BriefStatusValidator(resID: Int) : SearchValidator {
    companion object {
        private fun fetchBriefStatus(resID: Int): RecordCursor {
            val briefStatusFieldID =
                ConfigManager.getInstance().getIndexConfig(resID).getBriefFieldId("briefStatus")
            return DatabaseManager.getInstance().getRecord(resID, briefStatusFieldID.toShort())
        }
    }

    /**
     * Deferred so that the config lookup and database read happen only on the first isValid call,
     * and the cursor is reused for every later id.
     */
    private val briefLazy = lazy {
        fetchBriefStatus(resID)
    }
    private val briefStatus: RecordCursor by briefLazy

    override fun isValid(id: Int): Boolean {
        // A missing status counts as valid
        return (briefStatus.get(id) as? Int ?: -1) != 2
    }

}
