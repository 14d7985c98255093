/*
 * Gson-mapped resource count settings: a classification, top-K limits for recall and for
 * passthrough, a resource-to-count map for each, and a context-aware intent string.
 */
package com.oplus.oss.config.compat

import com.google.gson.annotations.SerializedName

/**
 * Only the two top-K values can be reassigned after parsing.
 */
data class ResourceCountConfig(
    @SerializedName("classification")
    val classification: String,
    @SerializedName("recallTopK")
    var recallTopK: Int,
    @SerializedName("passthroughTopK")
    var passthroughTopK: Int,
    @SerializedName("recallRes2CountMap")
    val recallRes2CountMap: Map<String, Int>,
    @SerializedName("passthroughRes2CountMap")
    val passthroughRes2CountMap: Map<String, Int>,
    @SerializedName("contextAwareIntent")
    val contextAwareIntent: String
)
