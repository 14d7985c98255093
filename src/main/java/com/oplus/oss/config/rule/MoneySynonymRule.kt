/*
 * Holds one money rule read by Gson from JSON: an integer maxRecall, per-key string lists, an
 * input pattern string, extract patterns, a range and extension strings.
 */
package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

data class MoneySynonymRule(
    @SerializedName("maxRecall") val maxRecall: Int,
    @SerializedName("resourceColumns") val resourceColumns: Map<String, List<String>>,
    @SerializedName("inputPattern") val inputPattern: String,
    @SerializedName("moneyExtractPatterns") val moneyExtractPatterns: List<MoneyExtractPattern>,
    @SerializedName("moneyRange") val moneyRange: MoneyRange,
    @SerializedName("extendPattern") val extendPattern: List<String>,
)
