/*
 * Holds a map from strings to string lists and an integer limit, read by Gson.
 */
package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor and absent keys keep the
 * empty map and zero.
 */
data class ChunkSimplifiedRule(
    @SerializedName("simplifiedFields")
    val simplifiedFields: Map<String, List<String>> = HashMap(),
    @SerializedName("maxSimplifiedRecall")
    val maxSimplifiedRecall: Int = 0
)
