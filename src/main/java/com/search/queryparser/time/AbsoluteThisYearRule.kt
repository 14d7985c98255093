/*
 * Ignores the match text and returns the current calendar year from January 1 00:00 to December 31
 * 23:59, tagged rule "6.3" with the match's start and last indices.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

// 今年
internal object AbsoluteThisYearRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        val start = LocalDateTime.of(LocalDateTime.now().year, 1, 1, 0, 0)
        val end = start.plusYears(1).minusMinutes(1)

        return ParseTimeInfo(
            start,
            end,
            match.range.first,
            match.range.last,
            ruleName = "6.3",// 6.3Absolute_Year
            matchType = "ABSOLUTEDATE"
        )
    }
}
