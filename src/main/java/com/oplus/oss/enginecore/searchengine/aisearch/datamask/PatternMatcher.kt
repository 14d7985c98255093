package com.oplus.oss.enginecore.searchengine.aisearch.datamask

/**
 * 正则模式匹配器接口。
 * 声明如何检测和替换特定格式的敏感数据。
 */
interface PatternMatcher {

    /**
     * 该匹配器的过滤条件。
     *
     * 默认为 [MatcherFilter.EMPTY]（全放行），子类可覆盖以限制调用范围。
     */
    val filter: MatcherFilter get() = MatcherFilter.EMPTY

    /**
     * 返回字符串尾部可能构成匹配的字符数，0 表示无疑似。
     *
     * @param str 输入字符串
     * @return 可能构成匹配的字符数（0 表示无）
     */
    fun suffixMatchLength(str: String): Int

    /**
     * 对给定文本应用脱敏处理。
     *
     * @param text 待处理文本
     * @return 处理后的文本（必须为非空，可返回原文本不变）
     */
    fun mask(text: String): String

    /**
     * 是否仅对首次匹配执行替换。
     *
     * 默认为 false（全量替换）。
     */
    fun isFirstOnly(): Boolean = false

    /**
     * 判断当前匹配器是否适用于给定调用上下文。
     *
     * 通过委托到 [filter] 实现过滤逻辑。
     *
     * ## 逻辑说明
     * - 如果 callers/apiLevels/flavors 均为 null，直接返回 true
     * - 否则根据 [MatcherFilter.matches] 逻辑判断
     *
     * @param context 调用上下文
     * @return true 表示适用，false 表示不适用
     */
    fun appliesTo(context: MatcherContext): Boolean {
        // Matchers that keep the default filter use MatcherFilter.EMPTY, which accepts every
        // context, including an empty one.
        return filter.matches(context)
    }
}
