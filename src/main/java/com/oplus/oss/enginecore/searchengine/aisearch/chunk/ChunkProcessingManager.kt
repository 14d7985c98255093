/*
 * Runs the chunk step of an AI search: it classifies the query, gets a processor for that class
 * and lets it rework the combined result list. It then logs the elapsed milliseconds. One
 * classifier and one factory serve every call made through the shared instance.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.chunk

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList

import kotlin.Lazy

class ChunkProcessingManager {
    private val queryClassifier = QueryClassifier()
    private val chunkProcessorFactory = ChunkProcessorFactory()

    fun processChunks(searchContext: SearchContext, resultList: CombinedResultList): CombinedResultList {
        val startTime = System.currentTimeMillis()
        val queryType = queryClassifier.classifyQuery(searchContext)
        val processor = chunkProcessorFactory.createProcessor(queryType)
        val finalResult = processor.process(searchContext, resultList)
        val costTime = System.currentTimeMillis() - startTime
        DmpLog.info("ChunkProcessingManager", "chunk process cost $costTime")
        return finalResult
    }

    companion object {
        /**
         * The manager is built on first access. Kotlin's default lazy mode synchronizes creation,
         * so concurrent first callers get the same manager.
         */
        private val lazyInstance: Lazy<ChunkProcessingManager> = lazy { ChunkProcessingManager() }
        val instance: ChunkProcessingManager by lazyInstance
    }
}
