/*
 * Removes duplicates from a combined result list before the inherited assemble step builds the
 * cursor, because preAssemble replaces resultList with a filtered copy. A main result is dropped
 * if the query reports it as already selected. It is folded into an earlier kept item when
 * isSameItem matches them. A boost result is dropped when the query already contains its
 * effectiveRank. Subclasses decide what counts as the same item; the base isSameItem returns
 * false, so this class alone merges nothing.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList
import com.oplus.oss.enginecore.searchengine.searchplugin.resultfuse.ResultFuseUtils

/**
 * Deduplicates AI search results before explain-value assembly.
 */
open class AISearchDedupSyncAssemble(
    searchContext: SearchContext,
    resultList: CombinedResultList?,
) : AISearchSyncAssemble(searchContext, resultList) {

    /**
     * Builds a new list through CombinedResultList.fromContextFull, carrying over the source's
     * query and filter results unchanged; a null source gives no items and null boosts. Example:
     * five items, one selected by the query and two matching under isSameItem, keep three items,
     * with removeFuseNum 1.
     */
    private fun filterDuplicateItems(source: CombinedResultList?): CombinedResultList {
        var boosts = source?.boostResults
        val fuseTotalResult = mutableListOf<CombineDocInfo>()
        var removeFuseNum = 0
        var removeGroundTruth = 0

        source?.let { sourceResultList ->
            for (index in 0 until sourceResultList.getSize()) {
                // The !! assumes every index below getSize() returns an item; a null here throws.
                val docInfo = sourceResultList.getItem(index)!!
                //remove duplicate fuse item
                if (sourceResultList.query?.isInfoSelected(docInfo) == true) {
                    removeFuseNum += 1
                    continue
                }

                // The first occurrence is kept and later matches are merged into it, so the source
                // order decides which copy survives.
                if (!mergeIfExist(fuseTotalResult, docInfo)) {
                    fuseTotalResult.add(docInfo)
                }
            }

            //remove duplicate boost item
            boosts = sourceResultList.boostResults?.filter { boost ->
                val isDuplicate = sourceResultList.query?.containsDoc(boost.effectiveRank) == true
                // The counter is a side effect inside filter and feeds only the debug log below.
                if (isDuplicate) removeGroundTruth++
                !isDuplicate
            }

            DmpLog.debug(
                "AISearchDedupSyncAssemble",
                "remove duplicate GT Items $removeFuseNum $removeGroundTruth"
            )
        }

        return CombinedResultList.fromContextFull(
            searchContext,
            fuseTotalResult,
            boosts,
            source?.query,
            source?.filterResults
        )
    }

    /**
     * @param current collect item
     * @param target mergeTo item
     * @return if same item
     */
    open fun isSameItem(current: CombineDocInfo, target: CombineDocInfo): Boolean {
        // Returning false keeps every item distinct, so mergeIfExist never merges unless a
        // subclass overrides this.
        return false
    }

    /**
     * Linear scan over the kept items, so deduplicating n results costs O(n²) comparisons. It
     * stops at the first match. Detail and hit words are merged into the kept item only when the
     * request asks for detail; otherwise the duplicate is simply dropped.
     */
    private fun mergeIfExist(total: List<CombineDocInfo>, docInfo: CombineDocInfo): Boolean {
        total.forEach {
            if (isSameItem(it, docInfo)) {
                if(searchContext.syntaxRequest.getNeedDetail()){
                    ResultFuseUtils.mergeDetail(it, docInfo)
                    it.addHitWord(docInfo.hitWords)
                }
                return true
            }
        }

        return false
    }

    /**
     * Called by assemble() before assembleInternal, so the cursor sees the filtered list; a null
     * resultList stays null.
     */
    override fun preAssemble() {
        resultList = resultList?.let {
            filterDuplicateItems(it)
        }
    }
}
