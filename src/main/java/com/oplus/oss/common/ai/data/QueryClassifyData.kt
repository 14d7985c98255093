/*
 * Classification payload read through Gson, where every field is nullable so absent JSON keys stay
 * null.
 */
package com.oplus.oss.common.ai.data

import com.google.gson.annotations.SerializedName

/**
 * Top-K values and string-to-count maps come in recall and passthrough pairs, each under a
 * matching JSON key.
 */
data class QueryClassifyData(
    @SerializedName("classification")
    val classification: String?,
    @SerializedName("recallTopK")
    val recallTopK: Int?,
    @SerializedName("passthroughTopK")
    val passthroughTopK: Int?,
    @SerializedName("recallRes2CountMap")
    val recallRes2CountMap: Map<String, Int>?,
    @SerializedName("passthroughRes2CountMap")
    val passthroughRes2CountMap: Map<String, Int>?,
    @SerializedName("contextAwareIntent")
    val contextAwareIntent: String?
)
