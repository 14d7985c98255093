/*
 * Gson-mapped pair of a pattern string and its replacement text.
 */
package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

data class StreamReplaceRuleConfig(
    @SerializedName("pattern") val pattern: String,
    @SerializedName("replacement") val replacement: String
)
