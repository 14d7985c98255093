/*
 * Resolves a match to the whole calendar day three days after today, from 00:00 to 23:59, and
 * keeps the match's start and end offsets.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal object ThreeDaysLaterRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(matchResult: MatchResult): ParseTimeInfo? {
       val day = LocalDateTime.of(
            LocalDateTime.now().year,
            LocalDateTime.now().month,
            LocalDateTime.now().dayOfMonth,
            0,
            0
        )
        // On May 10 this gives May 13 00:00 to May 13 23:59.
        return ParseTimeInfo(
            day.plusDays(3),
            day.plusDays(4).minusMinutes(1),
            matchResult.range.first,
            matchResult.range.last,
            "7.4.1",
            "RELATIVEDATE"
        )
    }
}
