/*
 * Holds one cached answer: its query, the lastVisit time, source lists and content. SerializedName
 * fixes the Gson keys, and lastVisit is a var so it can change later.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue

import com.google.gson.annotations.SerializedName

data class QAResultData(
    @SerializedName("lastVisit")var lastVisit: Long = 0,
    @SerializedName("query")val query: String = "",
    @SerializedName("resources")val resources: List<String> = emptyList(),
    @SerializedName("docIds")val docIds: List<String> = emptyList(),
    @SerializedName("chunkIDs")val chunkIDs: List<String> = emptyList(),
    @SerializedName("content")val content: String = "")
