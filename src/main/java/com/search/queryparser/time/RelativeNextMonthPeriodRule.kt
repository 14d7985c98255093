/*
 * Reads two captured groups. The first picks the month one or two after the current one, and the
 * second picks a ten-day period within it or the whole month. The result is tagged "9.3.0" with
 * the match's span.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal object RelativeNextMonthPeriodRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        // 获取匹配上的两个子字符串组成的列表.
        val strList = result.destructured.toList()
        val str1 = strList[0]
        val str2 = strList[1]

        // Any prefix other than the four listed throws IllegalArgumentException rather than
        // returning null.
        val timeDiff = when (str1) {
            "下","下个" -> 1
            "下下","下下个" -> 2
            else -> throw IllegalArgumentException("Unexpected value: $str1")
        }
        // Only the year and month of this shifted time are used. This means plusMonths clamping
        // the day, for example the 31st becoming the 30th, has no effect, and a December start
        // rolls into the next year.
        val targetMonth = LocalDateTime.now().plusMonths(timeDiff.toLong())
        val currYear = targetMonth.year
        val monthValue = targetMonth.month

        // Periods split the month at the 11th and the 21st: days 1 to 10, days 11 to 20, and the
        // 21st to the last day. Unlisted suffixes fall back to the whole month.
        val (startTime, endTime) = when (str2) {
            "初","上旬","月初" -> Pair(LocalDateTime.of(currYear, monthValue, 1,0,0), LocalDateTime.of(currYear, monthValue, 11,0,0).minusMinutes(1))
            "中旬" -> Pair(LocalDateTime.of(currYear, monthValue, 11,0,0), LocalDateTime.of(currYear, monthValue, 21,0,0).minusMinutes(1))
            "底","末","下旬","月底","月末" -> Pair(LocalDateTime.of(currYear, monthValue, 21,0,0), LocalDateTime.of(currYear, monthValue, 1,0,0).plusMonths(1).minusMinutes(1))
            else -> Pair(LocalDateTime.of(currYear, monthValue, 1,0,0), LocalDateTime.of(currYear, monthValue, 1,0,0).plusMonths(1).minusMinutes(1))
        }
        val start = result.range.first
        val end = result.range.last

        return ParseTimeInfo(startTime, endTime, start, end, "9.3.0", "RELATIVEDATE")
    }
}
