/*
 * Holds vector recall figures for one resource: vector count, topK, result count and timings.
 */
package com.oplus.oss.common.eventtrack

internal data class VectorRecallInfo(
    var vectorNum: Int,
    var topK: Int,
    var searchResultNum: Int,
    var costTime: Long,
    var resourceName: String,
    var embeddingTime: Long = 0
)
