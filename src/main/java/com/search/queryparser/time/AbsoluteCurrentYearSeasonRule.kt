/*
 * Maps a season word to a start month through TimeStringUtils.seasonToInt, then covers three
 * months of the current year from there.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal class AbsoluteCurrentYearSeasonRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(res: MatchResult): ParseTimeInfo? {
        res.destructured.let { (timeV) ->
            val month = TimeStringUtils.seasonToInt(timeV)
            val startTime = LocalDateTime.of(LocalDateTime.now().year, month, 1, 0, 0)
            // plusMonths carries into the next year, so a December start would end on the last day
            // of February at 23:59.
            val endTime = startTime.plusMonths(3).minusMinutes(1)
            return ParseTimeInfo(startTime, endTime, res.range.first, res.range.last, "5.3.1", "ABSOLUTEDATE")
        }
    }

    companion object {
        val instance = AbsoluteCurrentYearSeasonRule()
    }
}
