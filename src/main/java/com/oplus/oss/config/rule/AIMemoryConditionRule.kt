/*
 * Holds a rule set for matching app names and memory text; Gson fills each field from the JSON key
 * of the same name, and two fields are nested rule types.
 */
package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

data class AIMemoryConditionRule(
    @SerializedName("appNamePatterns") val appNamePatterns: Map<String, String>,
    @SerializedName("appNameGeneralizeRule") val appNameGeneralizeRule: AppNameGeneralizeRule,
    @SerializedName("memoryPatterns") val memoryPatterns: String,
    @SerializedName("memoryLabelPatterns") val memoryLabelPatterns: List<MemoryLabelPattern>,
    @SerializedName("maxChunkRecall") val maxChunkRecall: Int
)
