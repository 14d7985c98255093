/*
 * Reads a month number from the first group and returns today's day of month in that month as a
 * one-day span.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal object AbsoluteTodayOfMonthRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        val parseInt = match.destructured.component1().toInt()
        var start: LocalDateTime? = null
        var end: LocalDateTime? = null
        // The month difference is subtracted, so in month 5 a value of 3 gives 2 and steps back to
        // March, while 7 gives -2 and steps forward.
        val subMonth = LocalDateTime.now().monthValue - parseInt

            start = LocalDateTime.of(
                LocalDateTime.now().year,
                LocalDateTime.now().month,
                LocalDateTime.now().dayOfMonth,
                0, 0
            ).minusMonths(subMonth.toLong())
            end = start.plusDays(1).minusMinutes(1)


        return ParseTimeInfo(
            start,
            end,
            match.range.first,
            match.range.last,
            ruleName = "0.1.3",//Absolute_Nyue
            matchType = "ABSOLUTEDATE"
        )
    }
}
