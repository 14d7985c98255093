/*
 * Screens search results against recycle-time and encrypted columns, whose cursors are fetched
 * lazily and shared by both checks. isValid needs a zero recycle time and a zero encrypted flag,
 * while isNotEncrypted lets the listed note packages skip the recycle check.
 */
package com.oplus.oss.enginecore.searchengine.validate

import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.base.RecordCursor
import com.oplus.oss.enginecore.storageengine.DatabaseManager

class RecycleBinValidator(resID: Int) : SearchValidator {
    companion object {
        val notePackages = listOf("com.coloros.note", "com.oneplus.note")
        private fun fetchRecycleTime(resID: Int): RecordCursor {
            val recycleFiledID =
                ConfigManager.getInstance().getIndexConfig(resID).getBriefFieldId("recycle_time")
            return DatabaseManager.getInstance().getRecord(resID, recycleFiledID.toShort())
        }

        private fun fetchEncrypted(resID: Int): RecordCursor? {
            val encryptFiledID =
                ConfigManager.getInstance().getIndexConfig(resID).getBriefFieldId("encrypted")
            // A field ID of -1 yields a null cursor, and both checks then treat every record as
            // unencrypted.
            if (encryptFiledID != -1)
                return DatabaseManager.getInstance().getRecord(resID, encryptFiledID.toShort())
            return null
        }
    }

    private val recycleTimeLazy = lazy { fetchRecycleTime(resID) }
    private val recycleTime: RecordCursor by recycleTimeLazy
    private val encryptedLazy = lazy { fetchEncrypted(resID) }
    private val encrypted: RecordCursor? by encryptedLazy

    override fun isValid(id: Int): Boolean {
        // A missing or non-Long recycle time reads as 0L, so a record with neither value passes.
        val recycleValue = recycleTime.get(id) as? Long ?: 0L
        val encryptedValue = encrypted?.get(id) as? Int ?: 0
        return recycleValue == 0L && encryptedValue == 0
    }

    /**
     * A null packageName is never in notePackages, so it still gets the recycle check.
     */
    fun isNotEncrypted(id: Int, packageName: String?): Boolean {
        // Note packages skip the recycle bin check
        if (!notePackages.contains(packageName)) {
            val recycleValue = recycleTime.get(id) as? Long ?: 0L
            if (recycleValue != 0L) return false
        }
        val encryptedValue = encrypted?.get(id) as? Int ?: 0
        return encryptedValue == 0
    }
}
