package com.oplus.oss.enginecore.searchengine.aisearch.chunk

/**
 * Kind of question, as QueryClassifier scores it; ChunkProcessorFactory picks the processor by it.
 */
enum class QueryType {
    SUMMARY_QA,
    PRECISE_QA,
    AIMEMORY_QA,
    DEFAULT_QA
}
