/*
 * Keeps one AhoCorasickMatcher per keyword group in input order, so returned indices point back
 * into the given group list. Queries either add up match counts over all groups or test each group
 * against a per-group minimum. A minimum of zero or less returns before the text is looked at. The
 * matchers can be turned into maps and rebuilt from them, or passed in directly, through the
 * companion functions.
 */
package com.oplus.oss.bussiness.gallery.bucket

import com.oplus.oss.common.utils.DmpLog

/**
 * 关键词组合匹配器
 * 用于从多个关键词组中匹配文本
 * 
 * 使用 [AhoCorasickMatcher] 实现每个关键词组的匹配
 */
class KeywordGroupMatcher(keywordGroups: List<List<String>>) {
    /**
     * Set in init and then replaced by fromMatchers, so it has to stay a var.
     */
    private lateinit var matchers: List<AhoCorasickMatcher>

    init {
        matchers =
            keywordGroups.map { group ->
                AhoCorasickMatcher(group)
            }
        DmpLog.debug("AhoCorasickMatcher", "KeywordGroupMatcher initialized with ${keywordGroups.size} groups")
    }

    /**
     * 统计文本匹配的关键词总数
     *
     * @param text 待匹配的文本
     * @return 所有组中匹配到的关键词总数
     */
    fun countMatches(text: String): Int = if (text.isEmpty()) 0 else matchers.sumOf { it.countMatches(text) }

    /**
     * 查找文本匹配的关键词组索引列表
     *
     * @param text 待匹配的文本
     * @param minMatchCount 每组需要匹配的关键词数量，小于等于 0 则返回所有组索引
     * @return 匹配到关键词组的索引列表
     */
    fun findMatchingGroups(text: String, minMatchCount: Int): List<Int> {
        // This runs before the empty-text check, so a minimum of 0 returns every index, such as
        // [0, 1, 2] for three groups, even for empty text.
        if (minMatchCount <= 0) return matchers.indices.toList()
        if (text.isEmpty()) return emptyList()

        val matchedGroups = mutableListOf<Int>()

        matchers.forEachIndexed { groupIndex, matcher ->
            if (matcher.containsAtLeast(text, minMatchCount)) {
                matchedGroups.add(groupIndex)
            }
        }

        return matchedGroups
    }

    /**
     * 检查组合匹配结果（是否存在至少一组满足条件的关键词组）
     *
     * @param text 待匹配的文本
     * @param minMatchCount 每组需要匹配的关键词数量，小于等于 0 则直接返回 true
     * @return 是否存在满足条件的组合匹配
     */
    fun containsMatch(text: String, minMatchCount: Int): Boolean {
        if (minMatchCount <= 0) return true // 如果不要求匹配则返回 true
        if (text.isEmpty()) return false

        // Stops at the first group that reaches the minimum, while findMatchingGroups tests every
        // group.
        return matchers.any {
            it.containsAtLeast(text, minMatchCount)
        }
    }

    /**
     * 序列化整个匹配器配置
     *
     * @return 序列化数据
     */
    fun serialize(): List<Map<String, Any>> = matchers.map { it.toMap() }

    companion object {
        /**
         * 由已有的匹配器列表构建 KeywordGroupMatcher
         */
        fun fromMatchers(serializedMatchers: List<AhoCorasickMatcher>): KeywordGroupMatcher {
            // Builds an instance with no groups, then overwrites its private list inside apply, so
            // no matcher is rebuilt from keywords.
            val keywordGroupMatcher =
                KeywordGroupMatcher(emptyList()).apply {
                    matchers = serializedMatchers
                }
            DmpLog.debug(
                "AhoCorasickMatcher",
                "KeywordGroupMatcher deserialized with ${serializedMatchers.size} groups"
            )
            return keywordGroupMatcher
        }

        /**
         * 从序列化数据恢复整个匹配器配置
         *
         * @param serializedData 序列化数据
         * @return 恢复的 KeywordGroupMatcher
         */
        fun fromSerializedData(serializedData: List<Map<String, Any>>): KeywordGroupMatcher =
            fromMatchers(serializedData.map { AhoCorasickMatcher(it) })
    }
}
