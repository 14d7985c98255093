/*
 * Sorts time-tagged document pairs by timestamp, latest first, by swapping the order of the two
 * arguments to compareValues.
 */
package com.oplus.oss.enginecore.searchengine.combine

import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo

class DescendingTimeComparator : Comparator<Pair<Long, CombineDocInfo>> {
    override fun compare(
        o1: Pair<Long, CombineDocInfo>,
        o2: Pair<Long, CombineDocInfo>
    ): Int {
        return compareValues(o2.first, o1.first)
    }
}
