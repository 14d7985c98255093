package com.oplus.oss.enginecore.searchengine.aisearch.datamask

import com.oplus.oss.common.ai.ability.LocalSearchClientImpl

/**
 * 匹配器上下文信息。
 * 
 * 用于描述调用方信息，决定规则是否生效。
 *
 * @property caller 调用包名（为空时不区分调用方）
 * @property apiLevel API 版本（为空时不区分 API 版本）
 * @property flavor 构建变体，如 "release"、"debug"、"full"、"lite"（为空时不区分变体）
 */
data class MatcherContext(
    val caller: String = "",
    val apiLevel: LocalSearchClientImpl.ApiVersion? = null,
    val flavor: String = ""
) {
    /**
     * True only when no field is set; such a context passes a filter only when all three filter
     * sets are null.
     */
    fun isEmpty(): Boolean = caller.isEmpty() && apiLevel == null && flavor.isEmpty()

    companion object {
        val EMPTY = MatcherContext()
    }
}
