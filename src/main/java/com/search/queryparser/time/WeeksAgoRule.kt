/*
 * Turns "X weeks ago" into one seven-day window counted back from a week before today's midnight,
 * with X from TimeStringUtils.timeStringToInt, tagged "8.4".
 */
package com.search.queryparser.time

import java.time.LocalDateTime

/**
 * X周前 → 一周前的整整X周
 */
internal object WeeksAgoRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        val (timeString) = match.destructured
        val num = TimeStringUtils.timeStringToInt(timeString)
        val startOfLastWeek = LocalDateTime.now().withHour(0).withMinute(0).withSecond(0).withNano(0).minusDays(7)
        val endOfLastWeek = startOfLastWeek.plusDays(7)
        // X=2 gives 00:00 twenty-one days ago to 23:59 fifteen days ago; X=0 gives the seven days
        // ending yesterday.
        val startOfTargetWeek = startOfLastWeek.minusDays(7L * num)
        val endOfTargetWeek = endOfLastWeek.minusDays(7L * num).minusMinutes(1)
        val startIdx = match.range.first
        val endIdx = match.range.last
        return ParseTimeInfo(startOfTargetWeek, endOfTargetWeek, startIdx, endIdx, "8.4", "RELATIVEDATE")
    }
}
