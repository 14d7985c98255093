/*
 * Contract for a step that takes the search context and combined results and returns the reworked
 * list.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.chunk

import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList

interface ChunkProcessor {
    fun process(searchContext: SearchContext, resultList: CombinedResultList): CombinedResultList
}
