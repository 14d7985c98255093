/*
 * Groups a string list, a MatchRule list and a DocFilterRule that Gson reads from one JSON object.
 */
package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

data class ChunkProcessRule(
    @SerializedName("resList")
    val resList: List<String>,
    @SerializedName("ruleList")
    val ruleList: List<MatchRule>,
    @SerializedName("docFilterRule")
    val docFilterRule: DocFilterRule
)
