/*
 * Gson-mapped BaseChoice that adds an index string, which defaults to empty.
 */
package com.oplus.oss.common.ai.data

import com.google.gson.annotations.SerializedName

data class Choice(
    @SerializedName("delta") override val delta: Delta? = null,
    @SerializedName("finish_reason") override val finishReason: Int? = null,
    @SerializedName("index") val index: String? = ""
) : BaseChoice
