/*
 * Reorders results for the AI memory donation index. Docs passing flag bit 8 go into a memory
 * list. When no result passes bit 4 and the keyword matches the configured memory patterns, up to
 * ten other docs are added to that list. Both kinds are copied with flags 32 and interleaved with
 * the bit-4 docs, and every doc without bit 4 follows as the tail. The memory rule is read from
 * ConfigManager on first use and kept for the processor's lifetime.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.chunk

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.rule.AIMemoryConditionRule
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList
import kotlin.math.max

class AIMemoryChunkProcessor : ChunkProcessor {

    /**
     * Fetched lazily, so config is read only when a request for the memory index first reaches the
     * pattern check; later calls reuse the same rule.
     */
    private val memoryRuleLazy: Lazy<AIMemoryConditionRule> = lazy {
        fetchMemoryRule()
    }
    private val memoryRule: AIMemoryConditionRule by memoryRuleLazy

    override fun process(
        searchContext: SearchContext,
        resultList: CombinedResultList
    ): CombinedResultList {
        if (searchContext.syntaxRequest.index != "com.oplus.aimemory#donate_AIMemory") {
            return resultList
        }

        val memoryResultList = mutableListOf<CombineDocInfo>()
        // 精准结果
        val preciseDoc = resultList.filter { StringMatchUtils.hasBit(it.flags, 8) }
        memoryResultList.addAll(preciseDoc.map { withSourceType(it) })

        // 没有条件词结果且查询命中记忆模式时，补充非精准结果
        val hasMemoryConditionTerms = Regex(memoryRule.memoryPatterns, RegexOption.IGNORE_CASE)
        // The keyword is tried against the pattern only when not a single result passes bit 4.
        val allNotRequestConditionTerms = resultList.none { StringMatchUtils.hasBit(it.flags, 4) }
        if (allNotRequestConditionTerms) {
            val isHit = hasMemoryConditionTerms.find(searchContext.syntaxRequest.keyword)
            if (isHit != null) {
                val notFromMemoryDoc = resultList.filter { !StringMatchUtils.hasBit(it.flags, 8) }
                // Capped at the first ten in the incoming order.
                memoryResultList.addAll(notFromMemoryDoc.take(10).map { withSourceType(it) })
            }
        }

        val conditionList = mutableListOf<CombineDocInfo>()
        val tailDocList = mutableListOf<CombineDocInfo>()
        resultList.forEach {
            if (StringMatchUtils.hasBit(it.flags, 4)) {
                conditionList.add(it)
            } else {
                tailDocList.add(it)
            }
        }

        // 交替合并记忆结果和条件词结果
        val interleavedResult = interleave(memoryResultList, conditionList)

        DmpLog.debug("AIMemoryChunkProcessor", "post process precise AIMemory size ${memoryResultList.size}, condition size ${conditionList.size}, interleaved head ${interleavedResult.size}")
        // Example: memory [m1,m2,m3] and condition [c1] give m1,c1,m2,m3, followed by the tail in
        // its original order.
        return CombinedResultList.fromContext(searchContext, interleavedResult + tailDocList)
    }

    /**
     * 复制doc id、排序和索引信息，并设置来源类型
     */
    private fun withSourceType(combineDocInfo: CombineDocInfo): CombineDocInfo {
        // The new doc keeps only the id and both ranks, and its flags are set to 32 rather than
        // merged with the source's flags.
        return CombineDocInfo()
            .withDocId(combineDocInfo.docId)
            .withSortRank(combineDocInfo.sortRank)
            .withSecondaryRank(combineDocInfo.secondaryRank)
            .withFlags(32)
    }

    /**
     * Takes one element from each list per index while that list still has one, so leftovers of
     * the longer list stay in order at the end; if one input is empty, the result is the other
     * list.
     */
    private fun <T> interleave(list1: List<T>, list2: List<T>): List<T> {
        val interleaved = mutableListOf<T>()

        // 交替遍历两个list
        for (i in 0 until max(list1.size, list2.size)) {
            // 如果list1还有数据，就添加
            if (i < list1.size) {
                interleaved.add(list1[i])
            }
            // 如果list2还有数据，就添加
            if (i < list2.size) {
                interleaved.add(list2[i])
            }
        }

        return interleaved
    }

    companion object {
        private fun fetchMemoryRule(): AIMemoryConditionRule {
            return ConfigManager.getInstance().ruleConfig.getAIMemoryConditionRule()
        }
    }

}
