/*
 * Sorts time-tagged documents by how far each timestamp lies from the current clock, nearest
 * first, whether past or future.
 */
package com.oplus.oss.enginecore.searchengine.combine

import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import kotlin.math.abs

class AbsoluteTimeDiffComparator : Comparator<Pair<Long, CombineDocInfo>> {
    override fun compare(
        o1: Pair<Long, CombineDocInfo>,
        o2: Pair<Long, CombineDocInfo>
    ): Int {
        // Example with the clock at 1000: times 900 and 1300 give distances 100 and 300, so the
        // 900 entry sorts first.
        val abs1 = abs(o1.first - System.currentTimeMillis())
        val abs2 = abs(o2.first - System.currentTimeMillis())
        return compareValues(abs1, abs2)
    }
}
