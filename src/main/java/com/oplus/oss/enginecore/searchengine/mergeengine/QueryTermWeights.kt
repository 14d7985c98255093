/*
 * Builds per-query scoring state from the parsed terms. It takes the field count from the chunk
 * config of the current request's index and sizes the arrays per term and per field. It fetches
 * the chunk count and average term sum for that index and copies each term's weight and boost.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine

import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.searchengine.SearchContextHolder
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter
import com.search.queryparser.textparser.QueryTermInfo

class QueryTermWeights(terms: List<QueryTermInfo>): ScoreState() {
    init {
        val indexID = SearchContextHolder.getContext().getSyntaxRequest().indexID
        val chunkconfig = ConfigManager.getInstance().getChunkconfig(indexID)
        val fieldConfigArray = chunkconfig?.getFieldConfigArray()
        val fieldSize = fieldConfigArray?.size() ?: 0

        val size = terms.size
        idfs = DoubleArray(size)
        termWeights = DoubleArray(size)
        fieldWeights = DoubleArray(fieldSize)
        positions = IntArray(size)
        totalDocs = ChunkInfoTableAdapter.countChunks(indexID, true)
        avgLength = ChunkInfoTableAdapter.getAverageTermSum(indexID)
        for ((i, info) in terms.withIndex()) {
            termWeights!![i] = info.termWeight
            val fi = info.fieldID
            // Indexed by fieldID, so every fieldID must be below the configured field count. Terms
            // sharing a field leave the last one's boost.
            fieldWeights!![fi] = info.boost
        }
    }
}
