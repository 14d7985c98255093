/*
 * Turns "X weeks later" into the seven-day window starting X weeks after today's midnight, with X
 * from TimeStringUtils.timeStringToInt, tagged "8.5".
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * X周后 → 从今天起X周后的整整一周
 */
internal object WeeksAheadRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        val (timeString) = match.destructured
        val num = TimeStringUtils.timeStringToInt(timeString)
        val startOfThisWeek = LocalDateTime.now().withHour(0).withMinute(0).withSecond(0).withNano(0)
        val endOfThisWeek = startOfThisWeek.plusDays(7)
        // X=2 gives 00:00 fourteen days ahead through 23:59 twenty days ahead; X=0 gives today
        // through six days ahead.
        val startOfTargetWeek = startOfThisWeek.plusDays(7L * num)
        val endOfTargetWeek = endOfThisWeek.plusDays(7L * num).minusMinutes(1)
        val startIdx = match.range.first
        val endIdx = match.range.last
        return ParseTimeInfo(startOfTargetWeek, endOfTargetWeek, startIdx, endIdx, "8.5", "RELATIVEDATE")
    }
}
