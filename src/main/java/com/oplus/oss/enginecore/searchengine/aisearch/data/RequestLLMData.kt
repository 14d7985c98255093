/*
 * Groups a document's ID, text, type and free-form metadata, and both flags default to null.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.data

data class RequestLLMData(
    val docID: String,
    val textContent: String,
    val dataType: String,
    val metadata: Any,
    val simplified: Boolean? = null,
    val textReview: Boolean? = null,
)
