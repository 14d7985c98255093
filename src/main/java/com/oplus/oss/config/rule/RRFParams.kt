/*
 * Groups keyword and vector score settings with the rrfConst integer, read by Gson from matching
 * JSON keys.
 */
package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

data class RRFParams(
    @SerializedName("keywordScoreParams")
    val keywordScoreParams: RRFScoreParams,
    @SerializedName("vectorScoreParams")
    val vectorScoreParams: RRFScoreParams,
    @SerializedName("rrfConst")
    val rrfConst: Int
)
