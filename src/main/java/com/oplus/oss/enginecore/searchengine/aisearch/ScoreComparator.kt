/*
 * Sorts search contexts by vector recall score, highest first. The type parameter T is not used in
 * the comparison.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import com.oplus.oss.enginecore.searchengine.SearchContext

class ScoreComparator<T> : Comparator<SearchContext> {
    override fun compare(o1: SearchContext, o2: SearchContext): Int {
        // 按分数降序排列
        return compareValues(o2.vectorRecallInfo.score, o1.vectorRecallInfo.score)
    }
}
