/*
 * Resolves a match to the whole calendar day three days before today, from 00:00 to 23:59, and
 * keeps the match's start and end offsets.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal object ThreeDaysAgoRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(matchResult: MatchResult): ParseTimeInfo? {
        val day = LocalDateTime.of(
            LocalDateTime.now().year,
            LocalDateTime.now().month,
            LocalDateTime.now().dayOfMonth,
            0,
            0
        )
        // On May 10 this gives May 7 00:00 to May 7 23:59.
        return ParseTimeInfo(
            day.minusDays(3),
            day.minusDays(2).minusMinutes(1),
            matchResult.range.first,
            matchResult.range.last,
            "7.3.1",
            "RELATIVEDATE"
        )
    }
}
