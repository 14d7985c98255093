/*
 * Carries a rule that Gson deserializes, with keys matching the property names: one upload limit
 * and three keyword strings.
 */
package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

data class TodoCompletionRule(
    @SerializedName("maxChunkUpload") val maxChunkUpload: Int,
    @SerializedName("todoKeywords") val todoKeywords: String,
    @SerializedName("unfinishedKeywords") val unfinishedKeywords: String,
    @SerializedName("finishedKeywords") val finishedKeywords: String
)
