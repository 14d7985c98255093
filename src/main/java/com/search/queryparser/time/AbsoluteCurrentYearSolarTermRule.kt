/*
 * Returns the current year's day for the solar term named in the match, from 00:00 to 23:59,
 * tagged 5.3.4.1.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

// 当前年的24节气
internal class AbsoluteCurrentYearSolarTermRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(res: MatchResult): ParseTimeInfo? {
        res.destructured.let { (season) ->
            var timeYear = LocalDateTime.now().year
            // 节气当天的开始和结束时间
            val start = Solar24Terms.getSolarTermNum(timeYear,  season)
            // Solar24Terms.getSolarTermNum gives the start of the term's day; adding a day and
            // taking off one minute gives 23:59 of that same day.
            val endDay = start.plusDays(1).minusMinutes(1)
            return ParseTimeInfo(start, endDay, res.range.first, res.range.last, "5.3.4.1", "ABSOLUTEDATE")
        }
    }

    companion object {
        val instance = AbsoluteCurrentYearSolarTermRule()
    }
}
