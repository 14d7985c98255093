/*
 * Gson-mapped case pairing sorted positions with resources and keywords.
 */
package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

/**
 * The JSON keys sortedPositions and resources are plural, unlike the property names.
 */
data class SortQueryCase(
    @SerializedName("sortedPositions")
    val sortedPosition: List<Int>,
    @SerializedName("resources")
    val resource: List<String>,
    @SerializedName("keywords")
    val keywords: List<String>,
)
