/*
 * Combines the result lists of several sub-searches into one list for the given search context.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin.composite

import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList

interface  ResultMerger {
    fun merge(searchContext: SearchContext, results: List<CombinedResultList>): CombinedResultList
}
