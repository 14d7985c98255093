package com.oplus.oss.enginecore.searchengine.aisearch

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.oss.AIResourceConfig
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList
import com.oplus.oss.enginecore.searchengine.recallstrategy.VectorRecallStrategy
import com.search.queryparser.textparser.QueryTermInfo
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * 对配置的知识库并发进行向量嗅探搜索
 */
class SniffingAiAskWork private constructor(
    finishHandler: WorkFinishHandler<Pair<Boolean, SniffingResult?>>,
    private val embedClient: EmbedClient,
) : WorkDescriptor<Pair<Boolean, SniffingResult?>>(finishHandler) {

    /**
     * Registered under the CoroutineExceptionHandler key so it is the handler in the context of
     * doSearch, logging with this work's tag.
     */
    private val exceptionHandler = SniffingAiAskWorkExceptionHandler(CoroutineExceptionHandler, this)

    private suspend fun searchSingleResource(
        resourceEntry: Map.Entry<String, AIResourceConfig>, query: String, debugApi: Boolean
    ): SniffingResult? {
        return coroutineScope {
            val vectorDeferred: Deferred<List<Int>?>? = if (embedClient.embedAvailable()) {
                async { queryVector(resourceEntry.key) }
            } else {
                null
            }
            // A missing or empty vector ends this resource's search with null.
            val vectorResult = coroutineScope { vectorDeferred?.await() }
            if (vectorResult.isNullOrEmpty()) {
                return@coroutineScope null
            }
            null
        }
    }

    private suspend fun vectorSearchInternal(
        vectorRecallStrategy: VectorRecallStrategy, searchContext: SearchContext, chunkRecallStrategy: VectorRecallStrategy
    ): Pair<ResultList, ResultList> {
        return coroutineScope {
            // 文档与分片的向量召回并发执行
            val docDeferred = async {
                vectorRecallStrategy.recall(searchContext)
            }
            val chunkDeferred = async {
                chunkRecallStrategy.recall(searchContext)
            }
            // Both recalls are already running, so awaiting in turn does not serialize them; a
            // failure in one cancels the other through the scope.
            val docVectorList = docDeferred.await()
            val chunkVectorList = chunkDeferred.await()
            return@coroutineScope Pair(docVectorList, chunkVectorList)
        }
    }

    override fun getTag(): String = "SniffingAiAskWork"

    fun doSearch(query: String, debugApi: Boolean): Deferred<Pair<Boolean, SniffingResult?>> {
        return GlobalScope.async(exceptionHandler) {
            coroutineScope {
                // Without any configured resources, no search runs.
                val retMap = AIResourceConfig.getInstance().resources
                    ?: return@coroutineScope Pair(false, null)
                // sniffOnly 用来限定 sniff 只针对某些知识库进行
                val resourceConfigEntries = retMap.filter { !it.value.disable && it.value.sniffOnly }
                // One concurrent search per enabled sniff-only resource; if none pass the filter,
                // awaitAll yields an empty list and the result is (false, null).
                val inSearchResults = resourceConfigEntries.map { resourceEntry ->
                    async { searchSingleResource(resourceEntry, query, debugApi) }
                }
                // Waits for every resource, then takes the first in map order with a non-null
                // best; if none has one, the pair is (false, null).
                val result = inSearchResults.awaitAll().firstOrNull { it?.best != null }
                Pair(result?.best != null, result)
            }
        }
    }

    override fun onStop() {
        // Do nothing
    }

    private suspend fun queryVector(key: String): List<Int>? {
        if (embedClient.embedAvailable()) {
            // Embeds the resource key, not the query, with the re-score model.
            var result = embedClient.doEmbedding(listOf(key), EmbedConstants.RE_SCORE_EMBEDDING_MODEL)
            return result
        } else {
            return null
        }
    }

    class SniffingAiAskWorkExceptionHandler(key: CoroutineExceptionHandler.Key, private val work: SniffingAiAskWork) :
        AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            DmpLog.errorWithThrowable(
                TAG, "[caller=" + work.getTag() + "] " + "An exception occurred during the Sniffing AI Ask: ", exception
            )
        }
    }

    private class TermWeightComparator : Comparator<QueryTermInfo> {
        override fun compare(o: QueryTermInfo, o1: QueryTermInfo): Int {
            // Arguments are swapped so higher termWeight sorts first, giving descending order.
            return compareValues(o1.termWeight, o.termWeight)
        }
    }

    private class PairSetSizeComparator : Comparator<Pair<String, Set<String>>> {
        override fun compare(o: Pair<String, Set<String>>, o1: Pair<String, Set<String>>): Int {
            // Ascending by set size, so pairs with the fewest strings sort first.
            return compareValues(o.second.size, o1.second.size)
        }
    }

    companion object {
        private const val TAG = "SniffingAiAskWork"
    }
}
