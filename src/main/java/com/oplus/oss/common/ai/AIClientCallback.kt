package com.oplus.oss.common.ai

import com.google.gson.JsonArray

/**
 * Streamed answer of an AI search ([AiSearchService.search]): status 1 while the reply grows,
 * 0 once it is complete, negative on error.
 */
interface AIClientCallback {
    fun onResult(
        status: Int, content: String?, resources: List<String>,
        docIds: List<String>, chunkIDs: List<String>, keywords: List<String>,
        scorePredictorSelected: Boolean, errorMsg: String, intent: String?,
        probeResult: List<String>?, queryIntent: String? = null,
        cloudData: Map<String, JsonArray>? = null, useLongMemory: Boolean? = null
    )
}
