/*
 * Builds a window of whole months roughly centred on the current month. The size is taken from the
 * number in the second captured group. The result is tagged "9.8.0" with the match's span.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal object RelativeRecentMonthsRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        val strList = result.destructured.toList()
        // This group must be decimal digits, because toInt below runs before any fallback.
        val str2 = strList[1]

        val start = LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, 1,0,0)
        val startTime: LocalDateTime
        val endTime: LocalDateTime
        // An odd month count extends the range by one more month at the end.
        if(str2.toInt()%2 != 0){
            // Integer halving sets the months taken before the current month's first day. For 3,
            // half is 1, so the window runs from the previous month through the end of the next
            // month, three months in all.
            startTime = start.minusMonths((str2.toLongOrNull()?.div(2)) ?: 0L)
            endTime = start.plusMonths((str2.toLongOrNull()?.div(2)) ?: 0L).plusMonths(1).minusMinutes(1)
        }
        else{
            // For 4, half is 2, so the window covers the two previous months, the current month
            // and the next month.
            startTime = start.minusMonths((str2.toLongOrNull()?.div(2)) ?: 0L)
            endTime = start.plusMonths((str2.toLongOrNull()?.div(2)) ?: 0L).minusMinutes(1)
        }
        val backupStart = result.range.first
        val backupEnd = result.range.last
        return ParseTimeInfo(startTime, endTime, backupStart, backupEnd, "9.8.0", "RELATIVEDATE")
    }
}
