/*
 * Gson-mapped regex string together with the list of SortQueryCase entries it applies to.
 */
package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

data class SortQueryRegex(
    @SerializedName("regex")
    val regex: String,
    @SerializedName("cases")
    val cases: List<SortQueryCase>,
)
