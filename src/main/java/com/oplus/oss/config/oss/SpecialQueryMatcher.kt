/*
 * Gson-mapped pairing of query regex patterns with a supportRes string map; both may be null.
 */
package com.oplus.oss.config.oss

import com.google.gson.annotations.SerializedName

data class SpecialQueryMatcher(
    @SerializedName("patterns")
    val patterns: List<QueryRegex>?,
    @SerializedName("supportRes")
    val supportRes: MutableMap<String, String> ?
)
