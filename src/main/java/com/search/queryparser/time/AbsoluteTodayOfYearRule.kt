/*
 * Moves today's date into a matched year and optional month, keeping the day of month, and returns
 * that one day from 00:00 to 23:59. It measures the month and year gaps from now and shifts
 * today's midnight by them.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal class AbsoluteTodayOfYearRule : (MatchResult) -> ParseTimeInfo? {

    override fun invoke(matchResult: MatchResult): ParseTimeInfo? {
        matchResult.destructured.let {
            val year = it.component1()
            val month = it.component2()
            // 当前月减获得的月份
            val monthI = if (month.isNullOrEmpty()) 0 else LocalDateTime.now().month.value - month.toInt()
            // Two-digit years count from 2000. In 2024 a matched 23 gives 2023-2024 = -1.
            val yearI = if (year.length == 2) year.toInt() + 2000 - LocalDateTime.now().year  else year.toInt() - LocalDateTime.now().year
            val startTime = LocalDateTime.of(LocalDateTime.now().year,LocalDateTime.now().month,LocalDateTime.now().dayOfMonth,0,0)
            // java.time clamps a day that is past the target month's end, so the 31st moved into
            // February becomes the 28th or 29th.
            val monthStartTime = startTime
                .let { timeV -> timeV.minusMonths(monthI.toLong()).plusYears(yearI.toLong()) }
            val endTime = startTime
                .let { timeV -> timeV.minusMonths(monthI.toLong()).plusYears(yearI.toLong()).plusDays(1).minusMinutes(1)
                }

            return ParseTimeInfo(
                monthStartTime,
                endTime,
                matchResult.range.first,
                matchResult.range.last,
                "0.0.3",
                "ABSOLUTEDATE"
            )
        }
    }

    companion object {

        val instance: AbsoluteTodayOfYearRule = AbsoluteTodayOfYearRule()
    }
}
