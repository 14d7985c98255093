package com.oplus.oss.enginecore.searchengine.aisearch

/**
 * AISearch结果集
 */
data class SniffingResult(
    val Resource: String,
    val docId: List<Int>?,
    val oriTermDocIds: HashMap<Set<String>, List<Int>>?,
    val keyTermDocIds: HashMap<Set<String>, List<Int>>?,
    val oriRatio: Float,
    val keyRatio: Float,
    val oriPrRatio: Float,
    val keyPrRatio: Float,
)
