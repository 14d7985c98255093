/*
 * Narrows the first result list to documents whose stored memoryId belongs to a named collection
 * taken from the search's structured request. merge reads the collection name, asks getMemoryIds
 * for the collection's member ids, then fetches each document's memoryId and keeps the matches in
 * their original order. Without a collection name or a first list the result is empty; if the
 * collection cannot be resolved, the first list is returned unfiltered.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin.composite

import com.google.gson.reflect.TypeToken
import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.OSSConfig
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.server.search.CollectionStructuredRequest

class CollectionResultMerger : ResultMerger {
    override fun merge(
        searchContext: SearchContext,
        results: List<CombinedResultList>
    ): CombinedResultList {

        // Field lookup and record fetch always use the donate_AIMemory resource, not the incoming
        // list's indexId.
        val indexConfig = ConfigManager.getInstance().getIndexConfig("com.oplus.aimemory#donate_AIMemory")
        val resourceId = OSSConfig.getInstance().getResourceId("com.oplus.aimemory#donate_AIMemory")

        val collectionName =
            (searchContext.syntaxState?.structuredRequest as? CollectionStructuredRequest)?.collectionName
        if (collectionName != null) {
            DmpLog.debug(TAG, "collection name $collectionName")

            val donateResults = results.getOrNull(0) ?: return CombinedResultList.empty()
            val memoryIds = getMemoryIds(collectionName)
            // A missing or empty collection falls back to the unfiltered list instead of dropping
            // every document.
            if (memoryIds.isNullOrEmpty()) {
                DmpLog.report(TAG, "cannot find collection of $collectionName")
                return donateResults
            } else {
                val size = donateResults.map { it.effectiveRank }.toIntArray()
                val findResults = DatabaseManager.getInstance().getMetaDatasNonNull(
                    resourceId, size, arrayOf("memoryId")
                )
                // keep only the records whose memoryId belongs to the collection
                val filter = findResults.filter {
                    // A null record or a non-String field gives null, which never matches, so that
                    // record is dropped.
                    val memoryId = it?.getFieldValue(indexConfig.getStoreFieldId("memoryId").toShort()) as? String
                    memoryIds.contains(memoryId)
                }
                // Collects the kept records' size() values; the next line keeps each document
                // whose effectiveRank is among them, preserving donateResults order.
                val valids = filter.map { it.size() }
                val filteredResults = donateResults.filter { valids.contains(it.effectiveRank) }
                DmpLog.debug(TAG, "filtered collection $collectionName from ${donateResults.size} to ${filteredResults.size}")
                return CombinedResultList.fromContext(searchContext, filteredResults)
            }
        }

        return CombinedResultList.empty()
    }

    /**
     * Returns the member ids of the first valid row whose collectionNameCom equals the name,
     * parsed from its memoryIdsCom JSON array; returns null when the resource, the row or the
     * column is missing.
     */
    fun getMemoryIds(collectionName: String): List<String>? {
        val collectionResourceId = OSSConfig.getInstance().getResourceId("com.oplus.aimemory#collectionDonate_Collection")
        if (collectionResourceId == -1) {
            DmpLog.debug(TAG, "cannot find collection resource")
            return null
        }
        val sql = "valid=1 AND collectionNameCom=?"
        // The name is bound as a query argument rather than spliced into the filter text.
        val args = arrayOf<String>(collectionName)
        val cursor = DatabaseManager.getInstance()
            .queryMetaWithFilter(collectionResourceId, "metainfo", arrayOf("memoryIdsCom"), sql, args, null)
        if (cursor != null) {
            // use closes the cursor on every path, including the early return.
            cursor.use {
                if (it.moveToFirst()) {
                    val index = it.getColumnIndex("memoryIdsCom")
                    if (index != -1) {
                        val content = it.getString(index)
                        val typeToken = object : TypeToken<List<String>>() {}
                        return GsonHelper.fromJsonType<List<String>>(content, typeToken.type)
                    } else {
                        DmpLog.report(TAG, "fail to get memoryId column")
                    }
                } else {
                    DmpLog.report(TAG, "fail to found collection named $collectionName")
                }
            }
        }
        return null
    }

    companion object {
        private const val TAG = "CollectionResultMerger"
    }
}
