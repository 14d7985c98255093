/*
 * Adds the relative-year offset from TimeStringUtils.yearToInt to the current year, then returns
 * that year's day for the named solar term as a full-day span.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

// 相对年份加24节气
internal class AbsoluteRelativeYearSolarTermRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(res: MatchResult): ParseTimeInfo? {
        res.destructured.let { (year, season) ->
            val yearInt = TimeStringUtils.yearToInt(year) + LocalDateTime.now().year
            // 节气当天的开始和结束时间
            val start = Solar24Terms.getSolarTermNum(yearInt, season)
            val endDay = start.plusDays(1).minusMinutes(1)
            return ParseTimeInfo(start, endDay, res.range.first, res.range.last, "5.3.4.0", "ABSOLUTEDATE")
        }
    }

    companion object {
        val instance = AbsoluteRelativeYearSolarTermRule()
    }
}
