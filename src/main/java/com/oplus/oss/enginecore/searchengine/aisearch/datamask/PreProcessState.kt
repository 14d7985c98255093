/*
 * Mutable per-pass state: a text buffer, replace configs, matchers and a truncated flag.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.datamask

data class PreProcessState(
    val buffer: StringBuilder,
    val configs: List<StreamReplaceConfig>,
    val patternMatchers: List<PatternMatcher>,
    var truncated: Boolean  // 标记是否被截断
)
