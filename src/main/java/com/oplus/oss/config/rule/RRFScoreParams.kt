/*
 * Holds string-keyed weights and a decay switch, read by Gson.
 */
package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

/**
 * decayThreshold is nullable, so JSON may omit it.
 */
data class RRFScoreParams(
    @SerializedName("weights")
    val weights:Map<String, Double>,
    @SerializedName("supportDecay")
    val supportDecay: Boolean,
    @SerializedName("decayThreshold")
    val decayThreshold: Int?
)
