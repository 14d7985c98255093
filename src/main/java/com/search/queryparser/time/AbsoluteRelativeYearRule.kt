/*
 * Returns the whole year found by adding TimeStringUtils.yearToInt of the first group to the
 * current year, tagged rule "6.2" with the match's first and last character indices.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

// 今年
internal object AbsoluteRelativeYearRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        val (yearStr) = match.destructured
        val year = TimeStringUtils.yearToInt(yearStr) + LocalDateTime.now().year
        val start = LocalDateTime.of(year, 1, 1, 0, 0)
        // Ends at 23:59 on December 31.
        val end = start.plusYears(1).minusMinutes(1)

        return ParseTimeInfo(
            start,
            end,
            match.range.first,
            match.range.last,
            ruleName = "6.2",// 6.2Absolute_Year
            matchType = "ABSOLUTEDATE"
        )
    }
}
