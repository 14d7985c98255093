/*
 * Builds the bill-related masking rules as RegexMaskMatcher instances and supplies the prefix
 * checks they use for text that arrives in pieces. The bill-id rules match @@digits@@ and pass the
 * digits to a caller-given replacer; the eraser variant always replaces them with an empty string.
 * The truncator removes a "相关…账单记录" clause that follows a sentence boundary. Each matcher pairs
 * its regex with a prefix detector and with a MatcherFilter that limits callers, API level and
 * flavor.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.datamask

import com.oplus.oss.common.ai.ability.LocalSearchClientImpl

// 账单相关的内置脱敏匹配器
object BuiltInPatternMatchers {
    @JvmStatic
    fun createBillIdEraser(filter: MatcherFilter) =
        createBillIdMatcher(replacer = { "" }, filter = filter)

    /**
     * This is the eraser restricted by its filter to one caller package, the BILL API version and
     * the domestic flavor.
     */
    @JvmStatic
    fun createSpeechAssistBillMatcher() = createBillIdEraser(
        filter = MatcherFilter(callers = setOf("com.heytap.speechassist"), apiLevels = setOf(LocalSearchClientImpl.ApiVersion.BILL), flavors = setOf("domestic"))
    )

    /**
     * For example, "今天。早餐相关的账单记录如下" matches "。早餐相关的账单记录" and becomes "今天。如下". A "。" boundary is
     * kept, while a "\n\n" boundary is dropped along with the clause. DOT_MATCHES_ALL lets the
     * five-character gap cross line breaks.
     */
    @JvmStatic
    fun createBillRelatedRecordsTruncator(): PatternMatcher = RegexMaskMatcher(
        regex = Regex("(。|\\n\\n)([^。]{0,8})相关(.{0,5})账单记录", RegexOption.DOT_MATCHES_ALL),
        replacer = { matchResult ->
            val precedingPunctuation = matchResult.groupValues[1]
            if (precedingPunctuation == "。") precedingPunctuation else ""
        },
        filter = MatcherFilter(
            callers = setOf("com.heytap.quicksearchbox", "dmptool"),
            apiLevels = setOf(LocalSearchClientImpl.ApiVersion.BILL),
            flavors = setOf("domestic")
        ),
        maxPrefixLength = Int.MAX_VALUE,
        description = "BillRelatedRecordsTruncator[(。|\\n\\n){0-8个非句号字符}相关{0-5个字符}账单记录...]",
        prefixDetector = { isTruncatableSentence(it) },
    )

    /**
     * The replacer receives only the digits from group 1, not the surrounding @@ markers.
     */
    @JvmStatic
    fun createBillIdMatcher(replacer: (String) -> String, filter: MatcherFilter): PatternMatcher = RegexMaskMatcher(
        regex = Regex("@@(\\d+)@@"),
        replacer = { matchResult -> replacer(matchResult.groupValues[1]) },
        filter = filter,
        maxPrefixLength = 24,
        description = "BillId[@@数字@@]",
        prefixDetector = ::isBillIdPotentialPrefix,
    )

    // 判断缓冲内容是否可能是 @@数字@@ 的未完成前缀
    @JvmStatic
    fun isBillIdPotentialPrefix(buffer: String): Boolean {
        if (buffer.isEmpty()) return false

        // The states are 0 for start, 1 after "@", 2 after "@@", 3 inside the digits, 4 after the
        // first closing "@", and 5 when complete. Any unexpected character returns false at once.
        var state = 0
        for (char in buffer) {
            state = when (state) {
                // Initial state
                0 -> if (char == '@') 1 else return false
                // First '@' matched
                1 -> if (char == '@') 2 else return false
                // '@@' matched, expecting digits
                2 -> if (char.isDigit()) 3 else return false
                // Building digit string
                3 -> when {
                    char.isDigit() -> 3
                    char == '@' -> 4
                    else -> return false
                }
                // Expecting the second closing '@'
                4 -> if (char == '@') 5 else return false
                else -> return false
            }
        }

        // Only states 1–4 count as unfinished. "@@" and "@@12@" give true, while a complete
        // "@@12@@" reaches state 5 and gives false.
        return state in 1..4
    }

    // 判断文本结尾是否可能是“相关…账单记录”句子被截断的开头
    @JvmStatic
    fun isTruncatableSentence(text: String): Boolean {
        if (text.isEmpty()) return false

        // 句子边界只会是句号或空行
        val boundaryIndex = maxOf(text.lastIndexOf('。'), text.lastIndexOf("\n\n"))
        // Without a "。" or "\n\n" the text holds no boundary that a match could start from.
        if (boundaryIndex == -1) return false

        // A "\n\n" boundary is two characters wide, so the sentence starts two positions after its
        // index.
        val startIndex = if (text[boundaryIndex] == '\n') boundaryIndex + 2 else boundaryIndex + 1
        val substring = if (startIndex > text.length) {
            return true // 如果句尾就是特征，放行，内容为空，暂留到下一个chunk
        } else if (startIndex == text.length) {
            ""
        } else {
            text.substring(startIndex)
        }

        // 快速检查句号
        if (substring.contains('。')) return false

        // Without "相关", a tail of at most 8 characters can still grow into the allowed 0–8 leading
        // characters. A final "相" is not counted because it may begin the anchor. An empty tail,
        // where the text ends at a boundary, gives true.
        val anchorIndex = substring.indexOf("相关")
        // 先确认位置
        if (anchorIndex == -1) {
            // 如果结尾是相，按相关计数-1
            if (substring.endsWith("相")) return substring.length - 1 <= 8
            // 没找到锚点，检查整个字符串是否可能是截断的账单
            return substring.length <= 8
        }

        // 检查锚点是否在搜索距离内
        if (anchorIndex > 8) return false

        // 提取相关锚点之后的文本
        val textAfterAnchor = substring.substring(anchorIndex + 2)
        // 检查结尾是否为“账单记录”被截断的前缀
        for (i in 0..textAfterAnchor.length) {
            val potentialTail = textAfterAnchor.substring(i)
            if ("账单记录".startsWith(potentialTail)) return potentialTail != "账单记录"
            if (i == 5) return false // 锚点后超过5个字符
        }
        return true // 走不到这
    }
}
