package com.oplus.oss.enginecore.searchengine.aisearch.datamask

import com.oplus.oss.common.ai.ability.LocalSearchClientImpl

/**
 * 匹配器过滤条件。
 *
 * null（默认）= 全放行，无需在调用方处处理空判断。
 * 非 null 集合 = 仅匹配的调用方/API版本/变体放行。
 *
 * @property callers 调用包名集合（为 null 时放行所有调用方）
 * @property apiLevels API 版本集合（为 null 时放行所有版本）
 * @property flavors 构建变体集合（为 null 时放行所有变体）
 *
 */
data class MatcherFilter(
    val callers: Set<String>? = null,
    val apiLevels: Set<LocalSearchClientImpl.ApiVersion>? = null,
    val flavors: Set<String>? = null
) {
    /**
     * 判断是否匹配给定上下文。
     *
     * 逻辑说明：
     * - 如果 callers/apiLevels/flavors 均为 null，无论 context 是什么都返回 true（全放行）
     * - 如果任一条件非 null，但 context 为空，返回 false（不匹配）
     * - 如果任一条件非 null，context 也非空，则逐项判断
     */
    fun matches(context: MatcherContext): Boolean {
        val fullyOpen = callers == null && apiLevels == null && flavors == null
        // An empty context is rejected by any filter that sets at least one collection, because
        // there is nothing to check it against.
        if (context.isEmpty() && !fullyOpen) return false

        // A context field left unset skips its own check, so a context giving only a caller passes
        // any apiLevels or flavors restriction.
        if (callers != null && context.caller.isNotEmpty() && context.caller !in callers) return false
        if (apiLevels != null && context.apiLevel != null && context.apiLevel !in apiLevels) return false
        if (flavors != null && context.flavor.isNotEmpty() && context.flavor !in flavors) return false

        return true
    }

    companion object {
        val EMPTY = MatcherFilter()
    }
}
