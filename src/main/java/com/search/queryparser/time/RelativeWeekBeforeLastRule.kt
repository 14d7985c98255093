/*
 * Resolves a match to the whole Monday-to-Sunday week two weeks before the current one, anchored
 * on this week's Monday at 00:00.
 */
package com.search.queryparser.time

import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/**
 * 本周往前推两周的那一整周
 */
object RelativeWeekBeforeLastRule: (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        // 相对时间规则
        //基于本周一往前推14天
        var now = LocalDateTime.now().with(DayOfWeek.MONDAY).truncatedTo(ChronoUnit.DAYS)
        val timeStart = now.plusDays(7 )
        val endTime = now.minusDays(14)
        val centerTime = timeStart.minusDays(14).minusMinutes(1)

        // The names are reversed: endTime is the range start, Monday - 14, and centerTime is the
        // end, next Monday - 14 days - 1 minute; with this Monday on the 15th that is the 1st
        // 00:00 to the 7th 23:59.
        return ParseTimeInfo(
            endTime,
            centerTime,
            result.range.first,
            result.range.last,
            "8.1",
            "RELATIVEDATE"
        )
    }

}
