/*
 * Holds an optional integer duration read from the JSON key duration.
 */
package com.oplus.oss.common.ai.data

import com.google.gson.annotations.SerializedName

data class RerankerStats(
    @SerializedName("duration")
    val duration: Int? = null
)
