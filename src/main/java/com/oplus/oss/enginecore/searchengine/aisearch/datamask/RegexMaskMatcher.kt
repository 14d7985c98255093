/*
 * Adapts a regex, a replacer and a prefix detector to PatternMatcher. mask rewrites matches in
 * full-replace or firstOnly mode. suffixMatchLength tells a caller how many trailing characters
 * could begin a match that is not yet complete, so those characters can be held back.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.datamask

/**
 * 正则脱敏匹配器。
 *
 * 通过正则表达式检测和替换内容。
 *
 * ## 模式
 * - **firstOnly 模式**：仅处理首个匹配，返回匹配前的文本与替换结果的拼接，匹配之后的文本被丢弃。
 * - **replace 模式**：全量替换，处理所有匹配段落。
 */
class RegexMaskMatcher(
    private val regex: Regex,
    /**
     * 根据匹配上下文生成替换文本。
     * 接收 [MatchResult] 以访问完整的正则匹配信息：
     * - `match.value`：匹配的原文本
     * - `match.groups[1]?.value`：第一捕获组
     * - `match.range`：匹配索引范围
     */
    private val replacer: (MatchResult) -> String,
    /**
     * 判断字符串是否可能是一次匹配的前缀。
     */
    private val prefixDetector: (String) -> Boolean,
    private val description: String,
    override val filter: MatcherFilter = MatcherFilter.EMPTY,
    /**
     * 从末尾检测的最大 buffer 长度。
     * 控制前缀检测时向前扫描的窗口大小。
     */
    private val maxPrefixLength: Int = 64,
    /**
     * 是否仅替换首次匹配。
     * 
     * - `false`（默认）：替换所有匹配项
     * - `true`：使用 find() 定位首个匹配，返回匹配前的文本与替换结果，丢弃其后的文本
     * 
     */
    private val firstOnly: Boolean = false
) : PatternMatcher {

    override fun suffixMatchLength(str: String): Int {
        if (str.isEmpty()) return 0

        // 移除已完整匹配的内容，只在剩余文本尾部检测前缀
        val v = str.replace(regex, "");

        // Lengths refer to the text with full matches removed, not the input. If that text is 100
        // chars long and the limit is 64, the scan starts at index 36.
        val searchStart = maxOf(0, v.length - maxPrefixLength)
        for (i in searchStart until v.length) {
            val part = v.substring(i)
            // Suffixes are tried from longest to shortest, so the longest one the detector accepts
            // wins.
            if (prefixDetector(part))
                return part.length
        }
        return 0
    }

    /**
     * 对文本应用脱敏处理。
     */
    override fun mask(text: String): String {
        // Empty text is returned unchanged.
        if (text.isEmpty()) return text
        if (firstOnly) {
            val match = regex.find(text)
            if (match != null) {
                val replacement = replacer(match)
                // Text after the match is dropped: for "ab123cd" with match "123", the result is
                // "ab" plus the replacement.
                val before = text.substring(0, match.range.first)
                return before + replacement
            }
            return text
        }
        // Every match is rewritten by the replacer.
        return text.replace(regex, replacer)
    }

    override fun isFirstOnly(): Boolean = firstOnly
}
