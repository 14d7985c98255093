/*
 * Masks sensitive spans in text and restores them later, keeping one tag-to-original map per
 * queryId. doDataMask gets blocks from the PCC recognizer, drops overlaps, and replaces the blocks
 * from the end of the text back to the start. Each new tag is stored in maskCache and registered
 * with MaskStreamProcessor under the same queryId. unmask sends text through that processor and,
 * when isEnabled is false, swaps leftover <i>type_n</i> placeholders for configured strings.
 * clearSession drops both stores for a query, and instances come from the double-checked
 * getInstance.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.datamask

import com.oplus.omes.pcc.ssdk.core.IRecognizedManager
import com.oplus.omes.pcc.ssdk.core.RecognizedBuilder
import com.oplus.omes.pcc.ssdk.entity.MatchedText
import com.oplus.oss.common.ai.AISearchHelper
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.rule.DataMaskReplaceRule
import java.util.concurrent.ConcurrentHashMap

/**
 * 数据脱敏管理器（单例）。
 *
 * 负责基于 PCC SDK 进行文本识别与敏感数据替换，实现 DataMasker 接口。
 *
 * ## 职责
 * - 调用 PCC SDK 识别文本中的敏感块
 * - 调用 [SensitiveDataMasker] 生成替换值（脱敏开关关闭且非强制时使用递增占位符）
 * - 将 替换值 → 原始值 的映射注册到 MaskStreamProcessor
 * - 提供 doDataMask / unmask / clearSession 接口
 */
class DataMaskManager : DataMasker {
    private val TAG = "DataMaskManager"

    /**
     * Built once per instance from the application context and shared by every query.
     */
    private val recognizer: IRecognizedManager = RecognizedBuilder.build(ContextUtils.getContext())
    /**
     * Maps queryId to an insertion-ordered map of tag to original text, created on the first
     * doDataMask for that query and removed only by clearSession.
     */
    private val maskCache = ConcurrentHashMap<String, MutableMap<String, String>>()
    /**
     * Read from ConfigManager on first use, then kept for the life of this instance.
     */
    private val replaceRule: DataMaskReplaceRule by lazy { loadReplaceRule() }

    private fun loadReplaceRule(): DataMaskReplaceRule {
        return ConfigManager.getInstance().getRuleConfig().getDataMaskReplaceRule()
    }

    private fun newMaskMap(key: String): MutableMap<String, String> = LinkedHashMap()

    /**
     * 对文本进行脱敏（依赖 PCC SDK 识别能力）。
     *
     * 将 SDK 识别到的敏感块(start,end)从后向前替换为标签，并记录到会话缓存。
     *
     * @param queryId 查询标识（用于隔离缓存与替换规则）
     * @param input 待处理文本
     * @param forceMask 是否强制生成规范化替换值（忽略脱敏开关）
     * @return 脱敏后字符串
     */
    override fun doDataMask(queryId: String, input: String, forceMask: Boolean): String {
        // 使用 recognizer 识别文本
        val blocks = recognizer.recognize(input)  // List<MatchedText>

        // 为 DataMaskManager 内部工作区准备缓存和替换字符串
        val substitutionCache = maskCache.computeIfAbsent(queryId) { newMaskMap(it) }
        // Upper bound for the next block's end; after each replacement it moves to that block's
        // start.
        var lastEnd = input.length
        // Working from the highest start down means a replacement whose length differs never
        // shifts indexes still to be used. For blocks [2,5) and [10,14), [10,14) is handled first,
        // so index 2 is still valid.
        val dedupedBlocks = dedupeOverlaps(blocks).sortedWith(StartDescComparator())
        val sb = StringBuilder(input)
        for (bl in dedupedBlocks) {
            // A block ending past lastEnd would reach into text that was already replaced.
            if (bl.end > lastEnd) continue // 与已替换区间重叠时跳过
            // Only text after this block has changed so far, so this matches the same range of
            // input.
            val original = sb.substring(bl.start, bl.end)

            // Dates are left in plain text.
            if (SensitiveDataMasker.isDate(original))
                continue

            // 查重原始字符串是否已经被脱敏
            val oldTag = substitutionCache.entries.find { it.value == original }?.key

            // A value seen before in this query reuses its tag, so repeats mask the same way. A
            // null from generateTag leaves the block unmasked.
            val tag = oldTag ?: generateTag(bl.senType, original, substitutionCache, forceMask) ?: continue

            sb.replace(bl.start, bl.end, "$tag")

            // 脱敏明文是新块时把它加入 StreamProcessor 规则集
            if (oldTag == null) {
                // 记录映射（替换值 → 原始值）
                substitutionCache[tag] = original
                // Only new pairs are registered, so each tag reaches the stream processor once per
                // query.
                MaskStreamProcessor.instance.addReplacementRule(queryId, tag, original)
            }
            lastEnd = bl.start
        }
        return sb.toString()
    }

    /**
     * 将流式 AI 返回的脱敏文本还原为原始文本。
     *
     * @param queryId 当前会话 ID，用于定位会话缓存
     * @param input 可能包含脱敏标记的输入文本
     * @return unmask 后的文本
     */
    fun unmask(queryId: String, input: String): String {
        // An empty queryId yields an empty string, not the input.
        if (queryId.isEmpty()) {
            DmpLog.report(TAG, "queryId is empty")
            return ""
        }

        // 调用 MaskStreamProcessor 处理文本
        var processedText = MaskStreamProcessor.instance.maskText(queryId, input)
        // 脱敏开关关闭时，将剩余占位符按类型替换为配置的字符串
        if (!isEnabled()) {
            // Group 1 stops at the first underscore, so "<i>ID_CARD_1000</i>" gives type "ID" and
            // suffix "CARD_1000".
            val regex = "<i>(.+?)_(.+?)</i>"
            processedText = Regex(regex).replace(processedText) { m ->
                replaceGroup(m)
            }
        }

        return processedText
    }

    /**
     * Clears both the local map and the processor rules, so a reused queryId starts fresh.
     */
    fun clearSession(queryId: String) {
        maskCache.remove(queryId)
        MaskStreamProcessor.instance.releaseQuery(queryId)
    }

    /**
     * 按占位符中的类型名取得替换字符串。
     */
    private fun replaceGroup(m: MatchResult): CharSequence {
        // Only the type name is used; the numeric suffix is ignored.
        val typeName = m.groupValues[1]
        return lookupReplacement(typeName)
    }

    /**
     * May return null; generateTag drops null candidates.
     */
    private fun nextCandidate(
        senType: String,
        value: String,
    ): String? {
        // 使用 SensitiveDataMasker 生成候选替换值
        return SensitiveDataMasker.maskSensitive(senType, value)
    }

    /**
     * Checks the exact type first, then the "ALL" entry, and falls back to an empty string, which
     * removes the placeholder.
     */
    fun lookupReplacement(rawData: String): String {
        return replaceRule.illegalStringMap[rawData]
            ?: replaceRule.illegalStringMap["ALL"] ?: ""
    }

    // 候选值最多生成次数
    private val maxAttempts: Int = 10
    // 脱敏开关关闭且非强制时返回递增占位符，否则逐个生成候选并与已存在映射进行包含性检查
    private fun generateTag(
        senType: String,
        value: String,
        substitutionCache: Map<String, String>, // Map<tag, raw>
        forceMask: Boolean,
    ): String? {
        // 脱敏开关关闭，返回递增占位符
        if (!isEnabled() && !forceMask)
            // The number is the map size plus 1000: with an empty map the tag is
            // <i>PHONE_1000</i>, and with one entry it is 1001.
            return "<i>${senType}_${substitutionCache.size+1000}</i>"

        // 按需生成候选并检查与已存在映射的包含关系（sequence 惰性计算）
        return generateSequence { nextCandidate(senType, value) }
            .filterNotNull()
            .take(maxAttempts)
            .firstOrNull { cand ->
                substitutionCache.keys.none { existing ->
                    existing.contains(cand) || cand.contains(existing)
                }
            }
    }

    /**
     * 对同一原始字符串的多个识别结果做重叠去重。
     * 以 start 升序为主序，重叠时保留“更长”的长度。
     */
    internal fun dedupeOverlaps(list: List<MatchedText>): List<MatchedText> {
        // Empty input returns at once.
        if (list.isEmpty()) return emptyList()
        // 主序：start 升序；当 start 相同时以长度降序作为 tie-breaker 保留更长的 match。
        val startComparator = StartAscComparator()
        // Sorts by start ascending; for equal starts the longer block comes first.
        val sorted = list.sortedWith(TieBreakComparator(startComparator))
        val out = ArrayList<MatchedText>()
        for (cur in sorted) {
            // The first block is always kept.
            if (out.isEmpty()) { out.add(cur); continue }
            val prev = out.last()
            // A block starting exactly at prev.end does not overlap and is kept.
            if (cur.start >= prev.end) {
                // Blocks that do not overlap are appended in start order.
                out.add(cur)
            } else {
                // 以长度决定保留哪一个；若长度相等，保留较早出现的（即不替换）
                // 前一个为 ALL 类型时总是被覆盖
                if (prev.senType != "ALL" && cur.length <= prev.length) continue
                out.removeAt(out.lastIndex)
                out.add(cur)
            }
        }
        return out
    }

    /**
     * 按 start 降序比较（用于从后向前替换文本）。
     */
    class StartDescComparator : Comparator<MatchedText> {
        override fun compare(o1: MatchedText, o2: MatchedText): Int {
            // Swapping the arguments gives descending order.
            return compareValues(o2.start, o1.start)
        }
    }

    /**
     * 辅助比较器：按 start 升序比较（用于对匹配结果进行主序排序）。
     */
    class StartAscComparator : Comparator<MatchedText> {
        override fun compare(o1: MatchedText, o2: MatchedText): Int {
            return compareValues(o1.start, o2.start)
        }
    }

    /**
     * 带 tie-breaker 的比较器：当主比较返回 0 时，按长度降序处理（保留更长的 match）。
     */
    class TieBreakComparator(private val primary: Comparator<MatchedText>) : Comparator<MatchedText> {
        override fun compare(o1: MatchedText, o2: MatchedText): Int {
            val primaryCompare = primary.compare(o1, o2)
            // A non-zero primary result decides the order; only ties reach the length check.
            if (primaryCompare != 0) return primaryCompare
            // tie-breaker: prefer longer (descending length)
            return compareValues(o2.length, o1.length)
        }
    }

    /**
     * Evaluated on every call, so the mode can change between doDataMask and unmask.
     */
    fun isEnabled(): Boolean = AISearchHelper.isPluginVersionSupported()

    companion object {
        // @Volatile makes the instance written inside synchronized visible to the unlocked first
        // read.
        @Volatile
        private var INSTANCE: DataMaskManager? = null

        fun getInstance(): DataMaskManager =
            INSTANCE ?: synchronized(this) {
                // Re-checked under the lock so that only one instance is ever assigned.
                INSTANCE ?: DataMaskManager().also { INSTANCE = it }
            }
    }
}
