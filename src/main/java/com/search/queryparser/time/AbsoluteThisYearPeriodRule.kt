/*
 * Builds the same January, December, half-year or whole-year spans as the relative-year period
 * rule, but always in the clock's current year. Only the second group, the position word, affects
 * the result, which is tagged rule "6.3.0".
 */
package com.search.queryparser.time

import java.time.LocalDateTime

// 今年
internal object AbsoluteThisYearPeriodRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        // Destructuring still requires the pattern to supply at least two groups.
        val (yearStr, pos) = match.destructured
        val year = LocalDateTime.now().year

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
            ruleName = "6.3.0",
            matchType = "ABSOLUTEDATE"
        )
    }
}
