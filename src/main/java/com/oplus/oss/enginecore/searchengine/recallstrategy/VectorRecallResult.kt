/*
 * Immutable record pairing a document id with a score and field name.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy

data class VectorRecallResult(val docId: Int, val score: Float, val field: String)
