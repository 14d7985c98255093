/*
 * Reads the first captured group and maps it to part of the current calendar month. The window is
 * the first ten days, the days from the 21st to the month's end, or the whole month. It is tagged
 * "9.9" with the match's span.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal object RelativeMonthStartOrEndRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        val strList = result.destructured.toList()
        val str1 = strList[0]

        val currYear = LocalDateTime.now().year
        val monthValue = LocalDateTime.now().month
        // "月初" gives days 1 to 10, "月底" and "月末" give the 21st to the last day, and any other text
        // gives the whole month. Taking the first of the month, adding a month and subtracting a
        // minute ends on 28, 29, 30 or 31 without a length table.
        val (startTime, endTime) = when (str1) {
            "月初" -> Pair(LocalDateTime.of(currYear, monthValue, 1,0,0), LocalDateTime.of(currYear, monthValue, 11,0,0).minusMinutes(1))
            "月底","月末" -> Pair(LocalDateTime.of(currYear, monthValue, 21,0,0), LocalDateTime.of(currYear, monthValue, 1,0,0).plusMonths(1).minusMinutes(1))
            else -> Pair(LocalDateTime.of(currYear, monthValue, 1,0,0), LocalDateTime.of(currYear, monthValue, 1,0,0).plusMonths(1).minusMinutes(1))
        }
        // The range is inclusive, since both bounds come from first and last.
        val start = result.range.first
        val end = result.range.last

        return ParseTimeInfo(startTime, endTime, start, end, "9.9", "RELATIVEDATE")
    }
}
