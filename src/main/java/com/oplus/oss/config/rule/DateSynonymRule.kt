/*
 * Holds date synonym settings read from JSON by their SerializedName keys.
 */
package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

/**
 * resourceColumns maps each string key to a list of strings.
 */
data class DateSynonymRule(
    @SerializedName("maxTimeInDay") val maxTimeInDay: Int,
    @SerializedName("maxRecall") val maxRecall: Int,
    @SerializedName("ruleFormat") val ruleFormat: List<String>,
    @SerializedName("resourceColumns") val resourceColumns: Map<String, List<String>>
)
