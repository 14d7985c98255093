/*
 * Parsed result with an integer list under data and float scores under the JSON key
 * reranker_scores.
 */
package com.oplus.oss.common.ai.data

import com.google.gson.annotations.SerializedName

data class RerankResult(
    @SerializedName("data")
    val data: List<Int>? = null,
    @SerializedName("reranker_scores")
    val scores: List<Float>? = null
)
