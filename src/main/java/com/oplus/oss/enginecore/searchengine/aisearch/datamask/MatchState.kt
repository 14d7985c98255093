package com.oplus.oss.enginecore.searchengine.aisearch.datamask

/**
 * 自动机匹配上下文。
 */
data class MatchState(
    var state: PatternTrie.Node,
    val pendingBuffer: StringBuilder,
    val automaton: PatternTrie
)
