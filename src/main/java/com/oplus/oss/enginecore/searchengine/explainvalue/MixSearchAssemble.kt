/*
 * Assembles a search cursor whose columns are the union of the default SDK columns and the AI
 * search columns. The union is built once at construction and keeps first-seen order. assemble()
 * then builds a MixSyncCursor over the same results and initializes it before returning it.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue

import android.database.Cursor
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList
import com.oplus.oss.server.search.DefaultSdkAssemble

class MixSearchAssemble(
    private val searchContext: SearchContext,
    private val resultList: CombinedResultList?
) :
    DefaultSdkAssemble(searchContext, resultList, null) {

    private val aiSearchAssemble = AISearchSyncAssemble(searchContext, resultList)
    /**
     * This must stay below aiSearchAssemble, because property initializers run in declaration
     * order and createMixColumns reads it. super.createColumns() returning null would throw here.
     */
    private val columns: List<String> = createMixColumns()

    private fun createMixColumns(): List<String> {
        // 取并集
        return (super.createColumns()!!.toList() + aiSearchAssemble.createColumns()).toSet().toList()
    }

    override fun assemble(): Cursor {
        val mixSyncCursor = MixSyncCursor(searchContext, resultList, columns.toTypedArray())
        mixSyncCursor.initCursor()
        return mixSyncCursor
    }

}
