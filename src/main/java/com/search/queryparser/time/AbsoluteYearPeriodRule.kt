/*
 * Turns a numeric year and a period word into a span inside that year: the first month, the last
 * month, a half year or the whole year. Each end is the next boundary minus one minute.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

// 2022年初,2022年底,2022年上半年,2022年下半年
internal class AbsoluteYearPeriodRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(res: MatchResult): ParseTimeInfo? {
        res.destructured.let { (year, timeV) ->
            val yearInt = if (year.length == 2) {
                year.toInt() + 2000
            } else {
                year.toInt()
            }
            // Any word not listed falls back to the whole year, for example 2022-01-01 00:00 to
            // 2022-12-31 23:59.
            val startTimeAndEndTime = when (timeV) {
                "初", "年初" -> {
                    // Start of year covers January only, 2022-01-01 00:00 to 2022-01-31 23:59.
                    LocalDateTime.of(yearInt, 1, 1, 0, 0) to LocalDateTime.of(yearInt, 2, 1, 0, 0).minusMinutes(1)
                }
                "底", "末", "年底", "年末" -> {
                    // End of year covers December, ending at January 1 of the next year minus a
                    // minute, 2022-12-31 23:59.
                    LocalDateTime.of(yearInt, 12, 1, 0, 0) to LocalDateTime.of(yearInt + 1, 1, 1, 0, 0).minusMinutes(1)
                }
                "上半年" -> {
                    // The first half ends June 30 23:59, and the second half starts July 1 00:00.
                    LocalDateTime.of(yearInt, 1, 1, 0, 0) to LocalDateTime.of(yearInt, 7, 1, 0, 0).minusMinutes(1)
                }
                "下半年" -> {
                    LocalDateTime.of(yearInt, 7, 1, 0, 0) to LocalDateTime.of(yearInt + 1, 1, 1, 0, 0).minusMinutes(1)
                }
                else ->
                    LocalDateTime.of(yearInt, 1, 1, 0, 0) to LocalDateTime.of(yearInt + 1, 1, 1, 0, 0).minusMinutes(1)
            }
            return ParseTimeInfo(startTimeAndEndTime.first, startTimeAndEndTime.second, res.range.first, res.range.last, "6.1.0", "ABSOLUTEDATE")
        }
    }

    companion object {
        val instance = AbsoluteYearPeriodRule()
    }
}
