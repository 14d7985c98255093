/*
 * Returns the same day of the month as today in a nearby month chosen by the first group's prefix,
 * as one day ending at 23:59, tagged rule "0.1.2".
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal object AbsoluteTodayOfLastOrNextMonthRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(match: MatchResult): ParseTimeInfo? {
        val postfix = match.groupValues[1]

        // Any prefix other than these four, including an empty one, keeps the current month.
        val time = when(postfix) {
            "上" -> -1
            "下" -> 1
            "上上" -> -2
            "下下" -> 2
            else -> 0
        }

        val base = LocalDateTime.of(
            LocalDateTime.now().year,
            LocalDateTime.now().month,
            LocalDateTime.now().dayOfMonth,
            0, 0
        )
        val start = base.plusMonths(time.toLong())
        val end = base.plusMonths(time.toLong()).plusDays(1).minusMinutes(1)

        return ParseTimeInfo(
            start,
            end,
            match.range.first,
            match.range.last,
            ruleName = "0.1.2",//Absolute_Nyue
            matchType = "ABSOLUTEDATE"
        )
    }
}
