/*
 * Gson-mapped batch of recommended queries; QueryClickWork walks its list.
 */
package com.oplus.oss.enginecore.searchengine.query.work

import com.google.gson.annotations.SerializedName

data class RecommendQueryList(
    @SerializedName("queryList")
    val queryList: List<RecommendQuery>,
)
