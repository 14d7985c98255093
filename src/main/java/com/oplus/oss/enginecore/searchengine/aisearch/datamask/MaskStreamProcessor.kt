/*
 * Masks text per query, both as whole texts and as streamed chunks, and keeps all session state in
 * concurrent maps keyed by query id. maskText and maskWithCallback hand the text to
 * DataMaskProcessor, and maskText then also applies the query's PatternTrie. maskStreamChunk
 * instead feeds each chunk character by character through the trie via feedChar, buffering partial
 * matches across chunks. Before emitting, non-final chunks hold back trailing markdown markers in
 * pendingTails and prepend them to the next chunk, and output for callers not flagged by
 * isBreenoCaller goes through MarkdownUtils.stripHeadings. Rules come from addReplacementRule,
 * caller packages come from addRule, and releaseQuery drops a query's entries.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.datamask

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.MarkdownUtils
import java.util.concurrent.ConcurrentHashMap

class MaskStreamProcessor : MaskRuleRegistry {
    // ======== 核心状态与资源管理 ========

    private val matchStates = ConcurrentHashMap<String, MatchState>()
    private val matchersByQuery = ConcurrentHashMap<String, PatternTrie>()
    /**
     * Holds characters withheld from the previous chunk's output; they are emitted first in the
     * next chunk.
     */
    private val pendingTails = ConcurrentHashMap<String, String>()
    /**
     * Read by isBreenoCaller. While this map is empty, every query counts as that caller.
     */
    private val callers = ConcurrentHashMap<String, String>() // callerPackageName

    // ======== 懒加载单例 ========

    companion object {
        // Kotlin's default lazy is synchronized, so concurrent first access still creates a single
        // instance.
        private val lazyInstance = lazy { MaskStreamProcessor() }
        val instance: MaskStreamProcessor by lazyInstance

        private val trailingMarkers: Set<Char> = setOf('-', '+', '*', '#', ' ')
    }

    /**
     * 非流式脱敏：一次性处理整段文本
     */
    fun maskText(requestId: String, input: String): String {
        val rawResult = DataMaskProcessor.getInstance().maskText(requestId, input)
        val matcher = matchersByQuery.computeIfAbsent(requestId) { PatternTrie() }
        return matcher.replaceAll(rawResult)
    }

    /**
     * 登记调用方包名。
     *
     * @param queryId 请求 ID
     * @param caller 调用方包名
     */
    override fun addRule(queryId: String, caller: String) {
        if (queryId.isEmpty() || caller.isEmpty()) return
        callers[queryId] = caller
    }

    /** 根据 queryId 获取调用方包名 */
    override fun findReplacement(queryId: String): String? {
        if (queryId.isEmpty()) return null
        return callers[queryId]
    }

    override fun maskWithCallback(
        queryId: String,
        input: String,
        isLast: Boolean,
        onOutput: (String) -> Unit
    ) {
        DataMaskProcessor.getInstance().maskStream(queryId, input, isLast, onOutput)
    }

    // --- 流式脱敏处理 ---

    fun maskStreamChunk(
        queryId: String,
        input: String,
        isLast: Boolean,
        onOutput: (String) -> Unit
    ) {
        // An empty non-final chunk returns before pendingTails is cleared, so held characters wait
        // for real input.
        if (input.isEmpty() && !isLast) return

        val matcher = matchersByQuery.computeIfAbsent(queryId) { PatternTrie() }
        val state = matchStates.computeIfAbsent(queryId) { MatchState(matcher.root, StringBuilder(), matcher) }
        val resultBuilder = StringBuilder()
        val previousTail = pendingTails[queryId]

        // 拼入上次暂留的尾部数据，并清空pendingTail
        resultBuilder.append(previousTail ?: "")
        pendingTails[queryId] = ""

        for (char in input) {
            feedChar(matcher, state, char, resultBuilder)
        }

        // On the last chunk, an unfinished partial match is emitted verbatim and the trie state is
        // reset, so the query can stream again.
        if (isLast) {
            // flush
            if (state.pendingBuffer.isNotEmpty()) {
                resultBuilder.append(state.pendingBuffer.toString())
                state.pendingBuffer.clear()
            }
            // 重置状态，防止叠加
            state.state = matcher.root
        } else {
            // 剥离markdown空白
            val trailing = countTrailingPadding(queryId, "$resultBuilder${state.pendingBuffer}")
            val holdStart = resultBuilder.lastIndex - trailing + 1

            // A lone trailing "*" is checked before the padding rule and held by itself, so it
            // joins whatever starts the next chunk.
            if (resultBuilder.endsWith("*") && !resultBuilder.endsWith("**")) {
                // 单个*暂留到下一次处理
                resultBuilder.deleteCharAt(resultBuilder.lastIndex)
                pendingTails[queryId] = "*"
            } else if (trailing > 0 && holdStart >= 0) {
                // 暂留结尾的空白、#、-、+等标记
                val pending = resultBuilder.substring(holdStart)
                resultBuilder.delete(holdStart, resultBuilder.length)
                pendingTails[queryId] = pending
            }
        }

        if (resultBuilder.isNotEmpty()) {
            val result = if (isBreenoCaller(queryId)) {
                resultBuilder.toString()
            } else {
                MarkdownUtils.stripHeadings(resultBuilder.toString())
            }
            // Stripping may leave nothing, and then the callback is skipped.
            if (result.isNotEmpty()) {
                onOutput(result)
            }
        }
    }

    /**
     * On a mismatch mid-match, this emits the first buffered character and recursively refeeds the
     * rest, so a match can start at any position. With the pattern "abc", the input "abd" emits
     * "a", then refeeds "b", which has no root edge and is emitted, then "d". Recursion depth is
     * bounded by the buffer length.
     */
    private fun feedChar(matcher: PatternTrie, state: MatchState, char: Char, resultBuilder: StringBuilder) {
        // 1. 尝试转移状态；失配时输出缓冲首字符，其余字符从根重新匹配
        if (state.state != matcher.root && !matcher.hasTransition(state.state, char)) {
            val buffered = state.pendingBuffer.toString()
            state.pendingBuffer.clear()
            state.state = matcher.root
            if (buffered.isNotEmpty()) {
                resultBuilder.append(buffered[0])
                for (c in buffered.substring(1)) {
                    feedChar(matcher, state, c, resultBuilder)
                }
            }
            feedChar(matcher, state, char, resultBuilder)
            return
        }

        // 2. 如果有匹配路径
        if (matcher.hasTransition(state.state, char)) {
            val next = matcher.transition(state.state, char)
            state.pendingBuffer.append(char)
            state.state = next

            // 3. 命中结果
            if (next.terminal) {
                val replacement = next.replacement ?: ""
                resultBuilder.append(replacement)
                state.pendingBuffer.clear()
                state.state = matcher.root
            }
        } else {
            // 4. 无匹配，输出字符
            if (state.state == matcher.root) {
                resultBuilder.append(char)
            }
        }
    }

    fun addReplacementRule(queryId: String, pattern: String, replacement: String) {
        val matcher = matchersByQuery.computeIfAbsent(queryId) { PatternTrie() }
        matcher.addPattern(pattern, replacement)
    }

    /**
     * Counts the trailing characters to hold back: a run of '#' and whitespace, then at most one
     * '-' or '+' before it. For example, "列表\n- " gives 2 ("- "), and the newline stays because
     * the '-' ends the run. The full trailingMarkers set, including '*', applies only to
     * single-character text, and empty text gives 0.
     */
    fun countTrailingPadding(queryId: String, text: String): Int {
        if (isBreenoCaller(queryId)) return 0

        if (text.isEmpty() || (text.length == 1 && trailingMarkers.contains(text[0]))) {
            return text.length
        }

        var idx = text.length - 1
        while (idx >= 0 && (text[idx] == '#' || text[idx].isWhitespace())) {
            idx--
        }
        if (idx >= 0 && (text[idx] == '-' || text[idx] == '+')) {
            idx--
        }

        return text.length - 1 - idx
    }

    /**
     * 终止当前流式会话并释放相关资源。
     */
    fun releaseQuery(queryId: String) {
        // After release, a later chunk with the same id starts from a fresh, empty trie.
        DataMaskProcessor.getInstance().removeQuery(queryId)
        matchersByQuery.remove(queryId)
        matchStates.remove(queryId)
        pendingTails.remove(queryId)
        callers.remove(queryId)
        DmpLog.debug("MaskStreamProcessor", "Finished stream for queryId: $queryId, resources released")
    }

    fun isBreenoCaller(queryId: String): Boolean {
        // Returns true when the caller map is empty or when the query's caller is that one
        // package. Once any query is registered, a query without a registered caller gives false.
        if (callers.isNotEmpty() && callers[queryId] != "com.heytap.speechassist") return false
        DmpLog.debug("MaskStreamProcessor", "breeno caller, ignore")
        return true
    }
}
