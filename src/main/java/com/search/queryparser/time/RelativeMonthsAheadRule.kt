/*
 * Turns a captured count of months into the whole calendar month that many months after the
 * current one. The count comes from TimeStringUtils.timeStringToInt. The result is tagged "9.5"
 * with the match's span.
 */
package com.search.queryparser.time

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

internal object RelativeMonthsAheadRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        // 获取匹配上的两个子字符串组成的列表.
        val strList = result.destructured.toList()
        val str1 = strList[0]
        val timeDiff = TimeStringUtils.timeStringToInt(str1)

        // Midnight on the first of the current month anchors both bounds, so today's day never
        // shifts the window.
        val start = LocalDateTime.now().withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS)
        val end = start.plusMonths(1)
        val startTime = start.plusMonths(timeDiff.toLong())
        // With a count of 2, the window starts on the first of the month two ahead and ends at
        // 23:59 on its last day.
        val endTime = end.plusMonths(timeDiff.toLong()).minusMinutes(1)
        val backupStart = result.range.first
        val backupEnd = result.range.last

        return ParseTimeInfo(startTime,endTime, backupStart, backupEnd, "9.5", "RELATIVEDATE")
    }
}
