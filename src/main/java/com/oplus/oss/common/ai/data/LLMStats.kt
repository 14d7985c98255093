/*
 * Maps the optional "ttfb" and "duration" integers, each left null when its key is absent.
 */
package com.oplus.oss.common.ai.data

import com.google.gson.annotations.SerializedName

data class LLMStats(
    @SerializedName("ttfb")
    val ttfb: Int? = null,
    @SerializedName("duration")
    val duration: Int? = null,
)
