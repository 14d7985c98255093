/*
 * Builds document-id lists for the AI search stage from a request held in searchContext. One list
 * is a ground-truth recall list, taken either from a single requested doc or from the inverted
 * list of an extracted text. Another holds simplified entries built from combined results, and the
 * last is the subset of results tagged as time-sort recall. The methods keep no state of their
 * own; besides the request, the only shared data is the fixed skipSourceTypes list.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.doc

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.aisearch.chunk.StringMatchUtils
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList
import com.oplus.oss.enginecore.searchengine.combine.Combiner
import com.oplus.oss.enginecore.searchengine.query.GroundTruthResultList
import com.oplus.oss.enginecore.searchengine.utils.DeleteIdManager
import com.oplus.oss.enginecore.storageengine.DatabaseManager

object DocProcessingHelper {
    const val TAG: String = "DocProcessingHelper"

    /**
     * Resources whose docs are only simplified when their source type has a name.
     */
    @JvmField
    val skipSourceTypes: List<String> = listOf("calendar", "com.coloros.note#todo", "com.oneplus.note#todo")

    @JvmStatic
    internal fun generateGroundTruthResults(searchContext: SearchContext, llmDataFilter: Combiner?): GroundTruthResultList? {
        val maxRecall = searchContext.groundTruthMaxRecall
        // A non-positive recall limit turns ground truth off before any deleted-id or database
        // lookup is made.
        if (maxRecall <= 0) return null

        var recallDocList: MutableList<Int> = ArrayList()

        val startTime = System.currentTimeMillis()
        val indexID = searchContext.syntaxRequest.indexID
        val resource = searchContext.syntaxRequest.index

        val deletedDocIDs = DeleteIdManager.getInstance().loadDeletedIds(indexID)
        // docId -1 means no single doc was requested. The doc branch wins over extractText when
        // both are set, and when neither is set the list stays empty and the method returns null.
        if (searchContext.docId != -1) { // search by doc
            DmpLog.debug(TAG, "generateGroundTruthResults with doc=" + searchContext.docId)
            // A null deleted-id set means nothing is known to be deleted, so the doc is kept.
            if (deletedDocIDs == null || !deletedDocIDs.contains(searchContext.docId)) {
                recallDocList.add(searchContext.docId)
            }
        } else if (searchContext.extractText != null) { // search by text
            val textReviewInvList = DatabaseManager.instance
                .getExtractTextInvList(indexID, searchContext.extractTextType, searchContext.extractText)

            // delete invalid doc
            if (deletedDocIDs != null && deletedDocIDs.isNotEmpty()) {
                textReviewInvList?.removeDocs(deletedDocIDs)
            }

            textReviewInvList?.docIds?.let {
                recallDocList.addAll(it)
            }
        }

        // filter docIDs that are not indexed
        llmDataFilter?.let {
            val origin = recallDocList.size
            // The list is replaced by the filter's output, not edited in place; e.g. 5 recalled
            // ids with 2 of them not indexed leave 3.
            recallDocList = llmDataFilter.filterDocIds(recallDocList).toMutableList()
            DmpLog.debug(TAG, "generateGroundTruthResults filter from $origin to ${recallDocList.size}")
        }

        // return result
        if (recallDocList.isEmpty()) {
            DmpLog.wtf(TAG, "ignore generateGroundTruthResults cost " + (System.currentTimeMillis() - startTime) + "ms")
            return null
        } else {
            // resource is asserted non-null here, so a request without an index name throws as
            // soon as at least one doc is recalled.
            val result = GroundTruthResultList(resource!!, indexID, recallDocList, maxRecall)
            DmpLog.info(
                TAG,
                "resource=" + resource
                        + " recall=" + maxRecall
                        + " generateGroundTruthResults cost=" + (System.currentTimeMillis() - startTime) + "ms"
                        + ", ret=" + result
            )
            return result
        }
    }

    @JvmStatic
    fun collectSimplifiedResults(searchContext: SearchContext, resultList: CombinedResultList): List<CombineDocInfo> {
        val resource = searchContext.syntaxRequest.index
        val simplifiedDocsInfo: MutableList<CombineDocInfo> = ArrayList()
        val simplifyRule = ConfigManager.getInstance().ruleConfig.getChunkSimplifiedRule()
        if (simplifyRule == null) {
            return simplifiedDocsInfo
        }
        if (!simplifyRule.simplifiedFields.keys.contains(resource)) {
            return simplifiedDocsInfo
        }

        // Because this is a set, results sharing an effectiveRank give one entry, and HashSet
        // order means the output does not follow resultList order.
        val simplifiedDocs: MutableSet<Int> = HashSet()
        for (docItem in resultList) {
            // For resources in skipSourceTypes, an item whose flags map to no source type name is
            // left out; every other resource keeps all items.
            if (skipSourceTypes.contains(resource) && StringMatchUtils.getSourceTypeName(
                    docItem.flags.toString()
                ) == null
            ) {
                continue
            }
            simplifiedDocs.add(docItem.effectiveRank)
        }
        val indexID = searchContext.syntaxRequest.indexID
        // Each entry takes the collected value as doc id, the index id as secondary rank and the
        // fixed flag 128.
        simplifiedDocs.forEach { docInfo ->
            val combineDocInfo = CombineDocInfo()
                .withDocId(docInfo)
                .withSecondaryRank(indexID)
                .withFlags(128)
            simplifiedDocsInfo.add(combineDocInfo)
        }
        return simplifiedDocsInfo
    }

    @JvmStatic
    fun extractTimeSortRecallResults(
        searchContext: SearchContext,
        docResult: Iterable<CombineDocInfo>
    ): List<CombineDocInfo> {
        val resource = searchContext.syntaxRequest.index
        val simplifiedDocsInfo: MutableList<CombineDocInfo> = ArrayList()

        for (docInfo in docResult) {
            // This is an exact string match on keys; matching docs keep their input order and all
            // others are dropped.
            if (docInfo.keys == "TimeSortRecall") {
                simplifiedDocsInfo.add(docInfo)
            }
        }

        DmpLog.info(
            TAG,
            "generateTimeSortRecallResults: resource=$resource, extracted ${simplifiedDocsInfo.size} docs "
        )
        return simplifiedDocsInfo
    }
}
