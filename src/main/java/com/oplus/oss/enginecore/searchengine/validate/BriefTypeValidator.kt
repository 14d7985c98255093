/*
 * Accepts only records whose brief type column holds the Int 4. The column's field ID comes from
 * the index config, and the cursor is read lazily on the first check.
 */
package com.oplus.oss.enginecore.searchengine.validate

import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.base.RecordCursor
import com.oplus.oss.enginecore.storageengine.DatabaseManager

class BriefTypeValidator(resID: Int):SearchValidator {

    companion object{
        private fun fetchBriefType(resID: Int): RecordCursor {
            val briefTypeFieldID =
                ConfigManager.getInstance().getIndexConfig(resID).getBriefFieldId("briefType")
            return DatabaseManager.getInstance().getRecord(resID, briefTypeFieldID.toShort())
        }
    }

    private val briefLazy = lazy {
        fetchBriefType(resID)
    }

    private val briefType: RecordCursor by briefLazy

    override fun isValid(id: Int): Boolean {
        // A missing or non-Int value falls back to 0, so such records are rejected.
        return (briefType.get(id) as? Int ?: 0) == 4
    }
}
