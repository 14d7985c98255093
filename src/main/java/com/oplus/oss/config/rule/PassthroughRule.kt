/*
 * Holds passthrough chunk limits, read by Gson from JSON.
 */
package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

/**
 * Passthrough规则
 */
data class PassthroughRule(
    @SerializedName("maxChunkUpload") val maxChunkUpload: Int,
    @SerializedName("resourceChunkCnt") val resourceChunkCnt: Map<String, Int>
) {
    /**
     * Looks the resource up in resourceChunkCnt, so an unlisted resource gets 0 instead of null.
     */
    fun getResourceCnt(resource: String) = resourceChunkCnt.getOrDefault(resource, 0)
}
