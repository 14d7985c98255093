/*
 * Returns the day of a named solar term in an explicitly written year, from 00:00 to 23:59.
 */
package com.search.queryparser.time

internal class AbsoluteYearSolarTermRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(res: MatchResult): ParseTimeInfo? {
        res.destructured.let { (year, season) ->
            val yearInt = if (year.length == 2) {
                year.toInt() + 2000
            } else {
                year.toInt()
            }
            val start = Solar24Terms.getSolarTermNum(yearInt, season)
            val endDay = start.plusDays(1).minusMinutes(1)
            return ParseTimeInfo(start, endDay, res.range.first, res.range.last, "5.3.4", "ABSOLUTEDATE")
        }
    }

    companion object {
        val instance = AbsoluteYearSolarTermRule()
    }
}
