/*
 * Groups optional reranker and LLM statistics parsed from the JSON keys reranker and llm.
 */
package com.oplus.oss.common.ai.data

import com.google.gson.annotations.SerializedName

data class LocalSearchStats (
    @SerializedName("reranker")
    val reranker: RerankerStats? = null,
    @SerializedName("llm")
    val llm: LLMStats? = null,
)
