/*
 * Gson-mapped BaseChoice variant that adds a stage string, which defaults to empty, and a nullable
 * integer phase.
 */
package com.oplus.oss.common.ai.data

import com.google.gson.annotations.SerializedName

data class ChoiceV2(
    @SerializedName("delta") override val delta: Delta? = null,
    @SerializedName("finish_reason") override val finishReason: Int? = null,
    @SerializedName("stage") val stage: String? = "",
    @SerializedName("phase") val phase: Int? = null,
) : BaseChoice
