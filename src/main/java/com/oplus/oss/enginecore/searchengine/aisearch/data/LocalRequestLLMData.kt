/*
 * Holds one document's ID, text, type, metadata, recall type and score, plus two optional flags.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.data

import androidx.annotation.Keep

@Keep
data class LocalRequestLLMData(
    val docID:String,
    val textContent:String,
    val dataType:String,
    val metadata:Any,
    val recallType:String,
    val score:Double,
    val simplified:Boolean? = null,
    val textReview:Boolean? = null
)
