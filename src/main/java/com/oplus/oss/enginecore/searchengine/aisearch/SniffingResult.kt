package com.oplus.oss.enginecore.searchengine.aisearch

/**
 * AISearch结果集
 */
data class SniffingResult(
    val resource: String,
    val docId: List<Int>?,
    val hitOriTerms: HashMap<Set<String>, List<Int>>?,
    val hitKeyTerms: HashMap<Set<String>, List<Int>>?,
    val oriRatio: Float,
    val keyRatio: Float,
    val oriPrRatio: Float,
    val keyPrRatio: Float,
)
