/*
 * Maps a match whose first group is a year expression and whose second is a position word to a
 * minute-precision span. The year is the current year shifted by TimeStringUtils.yearToInt, and
 * the position picks January, December, a half year or the whole year.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

// 今年
internal object AbsoluteRelativeYearPeriodRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        val (yearStr, pos) = match.destructured
        val year = TimeStringUtils.yearToInt(yearStr) + LocalDateTime.now().year
        
        // 根据pos确定起止时间
        val (start, end) = when(pos) {
            "初", "年初" -> Pair(
                LocalDateTime.of(year, 1, 1, 0, 0),
                LocalDateTime.of(year, 2, 1, 0, 0).minusMinutes(1)
            )
            "底", "末", "年底", "年末" -> Pair(
                LocalDateTime.of(year, 12, 1, 0, 0),
                LocalDateTime.of(year + 1, 1, 1, 0, 0).minusMinutes(1)
            )
            "上半年" -> Pair(
                LocalDateTime.of(year, 1, 1, 0, 0),
                LocalDateTime.of(year, 7, 1, 0, 0).minusMinutes(1)
            )
            "下半年" -> Pair(
                LocalDateTime.of(year, 7, 1, 0, 0),
                LocalDateTime.of(year + 1, 1, 1, 0, 0).minusMinutes(1)
            )
            else -> Pair(
                LocalDateTime.of(year, 1, 1, 0, 0),
                LocalDateTime.of(year + 1, 1, 1, 0, 0).minusMinutes(1)
            )
        }

        return ParseTimeInfo(
            start,
            end,
            match.range.first,
            match.range.last,
            ruleName = "6.2.0",// 6.2Absolute_Year
            matchType = "ABSOLUTEDATE"
        )
    }
}
