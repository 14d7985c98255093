/*
 * Counts sniffing results per Resource value; both functions return the same map, one entry per
 * distinct resource.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

/**
 * 分析sniffing的结果
 */
object SniffingResultCounter {
    fun countEntriesByResource(entries: List<SniffingResult>): Map<String, Int> {
        return countByResource(entries)
    }

    fun countByResource(entries: List<SniffingResult>): Map<String, Int> {
        // An empty input list gives an empty map.
        return entries.groupingBy { it.Resource }.eachCount()
    }
}
