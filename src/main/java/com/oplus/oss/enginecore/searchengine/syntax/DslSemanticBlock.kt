/*
 * Holds the query text and candidate count for a request's semantic part.
 */
package com.oplus.oss.enginecore.searchengine.syntax

data class DslSemanticBlock(
    val queryText: String,
    val topK: Int = 200,
)
