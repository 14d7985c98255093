/*
 * Gson-mapped root holding SortQueryRegex entries; patterns may be null.
 */
package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

data class SortQueryRule(
    @SerializedName("patterns")
    val patterns: List<SortQueryRegex>?,
)
