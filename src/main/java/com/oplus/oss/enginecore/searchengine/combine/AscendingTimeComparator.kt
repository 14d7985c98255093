/*
 * Sorts time-tagged document pairs by their millisecond timestamp, earliest first, and ignores the
 * document itself.
 */
package com.oplus.oss.enginecore.searchengine.combine

import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo

class AscendingTimeComparator : Comparator<Pair<Long, CombineDocInfo>> {
    override fun compare(
        o1: Pair<Long, CombineDocInfo>,
        o2: Pair<Long, CombineDocInfo>
    ): Int {
        return compareValues(o1.first, o2.first)
    }
}
