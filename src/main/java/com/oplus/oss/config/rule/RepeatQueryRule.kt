/*
 * Holds repeat-query settings read by Gson: a string-to-string keyword map, two keyword strings
 * and an integer maxRecallSize.
 */
package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

data class RepeatQueryRule(
    @SerializedName("keywords")
    val keywords: Map<String, String>,
    @SerializedName("repeatKeyword")
    val repeatKeyword: String,
    @SerializedName("nonRepeatKeyword")
    val nonRepeatKeyword: String,
    @SerializedName("maxRecallSize")
    val maxRecallSize: Int
)
