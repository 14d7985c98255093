/*
 * Assembles bill results. The inherited dedup merges results that share an effectiveRank. The
 * cursor is a BillSyncCursor with one extra column, associateMemorySummary, filled from the AI
 * memory resource's summary through each bill's associateMemoryId.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue

import android.database.Cursor
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList

/**
 * Deduplicates bill-specific sync results.
 */
class BillDedupSyncAssemble(
    searchContext: SearchContext,
    resultList: CombinedResultList?
) : AISearchDedupSyncAssemble(searchContext, resultList) {

    /**
     * The extra column name must equal the mapping's columnName, because BillSyncCursor writes to
     * it through getColumnNum, which throws for unknown columns.
     */
    override fun assembleInternal(): Cursor {
        return BillSyncCursor(
            searchContext,
            resultList,
            columns + arrayOf("associateMemorySummary"),
            mappings = listOf(
                ExternalCursorMapping(
                    columnName = "associateMemorySummary",
                    internalColumn = "associateMemoryId",
                    externalResource = "com.oplus.aimemory#donate_AIMemory",
                    externalColumn = "memoryId",
                    fillInColumn = "summary"
                )
            )
        )
    }

    /**
     * @param current collect item
     * @param target mergeTo item
     * @return if same item
     */
    override fun isSameItem(current: CombineDocInfo, target: CombineDocInfo): Boolean {
        return current.effectiveRank == target.effectiveRank
    }

}
