/*
 * Declares a contract for adding pattern-to-replacement rules, looking up a replacement for input
 * text, and masking streamed content per query through a callback.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.datamask

/**
 * 规则注册表
 */
interface MaskRuleRegistry {
    fun addRule(pattern: String, replacement: String)
    fun findReplacement(input: String): String?
    /**
     * 对指定查询的流式内容进行脱敏，结果通过 onOutput 回调输出
     */
    fun maskWithCallback(queryId: String, context: String, flush: Boolean, onOutput: (String) -> Unit)
}
