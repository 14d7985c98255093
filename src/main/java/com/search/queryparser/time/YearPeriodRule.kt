/*
 * Maps a matched year-part phrase, taken from the match's single group, to a range within the
 * current year. Each range starts at 00:00 and ends one minute before the next period's first
 * midnight.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal object YearPeriodRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(matchResult: MatchResult): ParseTimeInfo? {
        val (opt) = matchResult.destructured

        // Only the year is read from the clock, so every day of a year gives the same ranges.
        val curr = LocalDateTime.now().year

        val dateRange = when (opt) {
            "年初" -> {
                LocalDateTime.of(curr, 1, 1, 0, 0) to LocalDateTime.of(curr, 2, 1, 0, 0).minusMinutes(1)
            }
            "年末", "年底" -> {
                // The end is built from next year's Jan 1, which gives Dec 31 23:59 of this year.
                LocalDateTime.of(curr, 12, 1, 0, 0) to LocalDateTime.of(curr + 1, 1, 1, 0, 0).minusMinutes(1)
            }
            "上半年" -> {
                LocalDateTime.of(curr, 1, 1, 0, 0) to LocalDateTime.of(curr, 7, 1, 0, 0).minusMinutes(1)
            }
            "下半年" -> {
                LocalDateTime.of(curr, 7, 1, 0, 0) to LocalDateTime.of(curr + 1, 1, 1, 0, 0).minusMinutes(1)
            }
            else -> {
                // Any other phrase covers the full year, for example 2024-01-01 00:00 to
                // 2024-12-31 23:59.
                LocalDateTime.of(curr, 1, 1, 0, 0) to LocalDateTime.of(curr + 1, 1, 1, 0, 0).minusMinutes(1)
            }
        }
        return ParseTimeInfo(
            dateRange.first,
            dateRange.second,
            matchResult.range.first,
            matchResult.range.last,
            "9.10",
            "RELATIVEDATE"
        )
    }
}
