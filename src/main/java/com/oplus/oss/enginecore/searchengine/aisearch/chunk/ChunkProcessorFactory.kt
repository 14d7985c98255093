/*
 * Returns a new processor for a query class on each call; DEFAULT_QA and any other class fall back
 * to the five-chunk QAChunkProcessor.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.chunk

class ChunkProcessorFactory {
    fun createProcessor(queryType: QueryType): ChunkProcessor {
        return when (queryType) {
            QueryType.SUMMARY_QA -> SummaryQAChunkProcessor()
            QueryType.PRECISE_QA -> PreciseQAChunkProcessor()
            QueryType.AIMEMORY_QA -> AIMemoryChunkProcessor()
            else -> QAChunkProcessor()
        }
    }
}
