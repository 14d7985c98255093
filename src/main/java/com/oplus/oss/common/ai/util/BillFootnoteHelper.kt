/*
 * Narrows a list of bill ids to those cited in generated text by @@N@@ footnote markers, where N
 * is a 1-based position in that list. filterByFootnotes does the matching, and filterBillIds
 * rebuilds three parallel lists around its result.
 */
package com.oplus.oss.common.ai.util

import com.oplus.oss.common.utils.DmpLog
import kotlin.text.MatchResult
import kotlin.text.Regex

/**
 * 账单脚注过滤工具类
 * 用于从生成的文字中提取脚注索引，过滤未被引用的账单
 */
object BillFootnoteHelper {

    private const val TAG = "BillFootnoteHelper"

    /** 匹配 @@N@@ 格式的脚注标记 */
    @JvmField
    val FOOTNOTE_PATTERN = Regex("""@@(\d+)@@""")

    /** 解析 MatchResult 中捕获的脚注索引字符串 */
    fun parseFootnoteIndex(match: MatchResult): Int? {
        // Group 1 holds the digits; a number too large for Int gives null, so mapNotNull drops
        // that marker.
        return match.groupValues.getOrNull(1)?.toIntOrNull()
    }

    fun filterBillIds(
        rawDocIds: List<String>,
        rawChunkId: List<String>,
        rawResources: List<String>,
        outputText: String
    ): Triple<List<String>, List<String>, List<String>> {
        val filteredDocIds = filterByFootnotes(outputText, rawDocIds)

        // 过滤结果非空时，按过滤后的 docId 重新生成序号与资源列表
        return if (filteredDocIds.isNotEmpty()) {
            // The first element becomes the positions "0", "1" and so on, the second is the
            // filtered ids, and the third holds one fixed resource string per id. The else branch
            // is reached only when rawDocIds is empty or every cited number is out of range.
            Triple(
                filteredDocIds.indices.map { it.toString() },
                filteredDocIds,
                filteredDocIds.map { "com.oplus.aimemory#billsDonate_Bills" }
            )
        } else {
            Triple(filteredDocIds, rawChunkId, rawResources)
        }
    }

    /**
     * 根据文本中的 @@N@@ 脚注标记过滤 ids
     *
     * @param outputText 原始文本（包含 @@N@@ 格式脚注）
     * @param ids        原始 id 列表
     * @return 过滤后的 id 列表，如果无脚注标记则返回原列表
     */
    fun filterByFootnotes(outputText: String, ids: List<String>): List<String> {
        if (ids.isEmpty()) return ids

        val footnotes = FOOTNOTE_PATTERN.findAll(outputText)
            .mapNotNull { parseFootnoteIndex(it) }
            .toSet()

        // 无脚注标记时不过滤，返回原列表
        if (footnotes.isEmpty()) {
            DmpLog.debug(TAG, "filterByFootnotes: no footnotes found, return original ids")
            return ids
        }

        // 脚注编号是 1-based
        val filtered = footnotes
            .filter { it in 1..ids.size }
            .map { ids[it - 1] }
            .distinct()

        DmpLog.debug(
            TAG,
            "filterByFootnotes: footnotes=$footnotes, original=${ids.size}, filtered=${filtered.size}"
        )
        return filtered
    }
}
