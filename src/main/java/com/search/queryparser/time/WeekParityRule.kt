/*
 * Builds an N-week span around the current Monday-based week from the second captured group: odd N
 * puts N/2 weeks (integer division) on each side of the current week, while even N takes N/2 weeks
 * before this Monday and N/2 weeks from it onward.
 */
package com.search.queryparser.time

import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/**
 * 以本周为中心的N周，N为奇数时多算本周
 */
internal object WeekParityRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        val (_, sign) = match.destructured
        // Holds Monday of the current week at 00:00; both branches measure from it.
        val startOfLastWeek =
            LocalDateTime.now().with(DayOfWeek.MONDAY).truncatedTo(ChronoUnit.DAYS)

        // Parity uses toInt while offsets use integer halves: N=3 gives last Monday to next Sunday
        // 23:59, N=4 gives the Monday two weeks back to next Sunday 23:59.
        val isOdd = sign.toInt() % 2 != 0
        val idx = when(isOdd){
            true -> {
                val startOfTargetWeek = startOfLastWeek.minusWeeks((sign.toLongOrNull() ?: 0) / 2)
                val endOfTargetWeek =
                    startOfLastWeek.plusWeeks((sign.toLongOrNull() ?: 0) / 2).minusMinutes(1)
                    .plusWeeks(1)
                Pair(startOfTargetWeek, endOfTargetWeek)
            }
            false->{
                val startOfTargetWeek = startOfLastWeek.minusWeeks((sign.toLongOrNull() ?: 0) / 2)
                val endOfTargetWeek =
                    startOfLastWeek.plusWeeks((sign.toLongOrNull() ?: 0) / 2).minusMinutes(1)
                Pair(startOfTargetWeek, endOfTargetWeek)
            }
        }

        val startIdx = match.range.first
        val endIdx = match.range.last
        return ParseTimeInfo(idx.first, idx.second, startIdx, endIdx, "8.9", "RELATIVEDATE")
    }
}
