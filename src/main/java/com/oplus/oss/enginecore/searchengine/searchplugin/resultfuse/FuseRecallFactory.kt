/*
 * Picks the ResultFuser that merges recall results, chosen by recall type and by the request's
 * index string. For keyword recall, one specific index gets SortedConcatFuser and every other
 * index gets TitlePioneerFuser. For vector recall, two specific indexes get ValuableResultFuser
 * and ChunkOnlyFuser, and all others get VectorScoreFuser.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin.resultfuse

import com.oplus.oss.enginecore.searchengine.SearchContext

class FuseRecallFactory {
    fun createRecallPlugin(searchContext: SearchContext, recallType: FuseRecallType): ResultFuser {
        val index = searchContext.syntaxRequest.index
        return when (recallType) {
            FuseRecallType.KEYWORD -> {
                if (index == "com.oplus.aimemory#donate_AIMemory") {
                    SortedConcatFuser(searchContext)
                } else {
                    TitlePioneerFuser(searchContext)
                }
            }
            FuseRecallType.VECTOR -> {
                if (index == "com.oplus.aimemory#donate_AIMemory") {
                    ValuableResultFuser(searchContext)
                } else if (index == "com.oplus.aimemory#billsDonate_Bills"){
                    ChunkOnlyFuser(searchContext)
                }
                else {
                    VectorScoreFuser(searchContext)
                }
            }
        }
    }
    companion object {
        /**
         * Built on the first call to getInstance or the first read of the returned Lazy's value;
         * create always returns a new factory that is not shared.
         */
        private val instanceLazy: Lazy<FuseRecallFactory> = lazy { create() }

        fun create() = FuseRecallFactory()

        fun getInstance(): FuseRecallFactory = instanceLazy.value
        
        fun getInstanceLazy(): Lazy<FuseRecallFactory> = instanceLazy
    }
}
