/*
 * Orders elements by the value rankMap gives their effectiveRank, largest first; elements missing
 * from the map count as Int.MAX_VALUE and so sort ahead of every mapped one.
 */
package com.oplus.oss.enginecore.searchengine.searchplugin

import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo

/**
 * 按rankMap中的排名倒序比较，不在rankMap中的元素按Int.MAX_VALUE处理
 */
class RankComparator<T : CombineDocInfo>(private val rankMap: Map<Int, Int>) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val rank1 = rankMap[o2.effectiveRank] ?: Int.MAX_VALUE
        val rank2 = rankMap[o1.effectiveRank] ?: Int.MAX_VALUE
        return rank1.compareTo(rank2)
    }
}
