/*
 * Pairs a pattern string with an integer group, both read by Gson.
 */
package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

data class BirthdayTitlePattern(
    @SerializedName("pattern")
    val pattern: String,
    @SerializedName("group")
    val group: Int
)
