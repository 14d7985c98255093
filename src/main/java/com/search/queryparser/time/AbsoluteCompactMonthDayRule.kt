/*
 * Resolves a month and day match against the current year from the system clock, giving that day
 * from 00:00 to 23:59, or the whole month when the day does not exist in that month.
 */
package com.search.queryparser.time

import java.time.DateTimeException
import java.time.LocalDateTime

internal object AbsoluteCompactMonthDayRule : (MatchResult) -> ParseTimeInfo? {
  override fun invoke(result: MatchResult): ParseTimeInfo? {
    val (monStr, dayStr) = result.destructured
    try {
      val dateTime = LocalDateTime.of(LocalDateTime.now().year, monStr.toInt(), dayStr.toInt(), 0, 0)
      val end = dateTime.plusDays(1).minusMinutes(1)
      return ParseTimeInfo(dateTime, end, result.range.first, result.range.last, "2.2.0", "ABSOLUTEDATE")
    } catch (e: DateTimeException) {
      // For example, 04-31 falls back to April 1 00:00 through April 30 23:59.
      val beginTime = LocalDateTime.of(LocalDateTime.now().year, monStr.toInt(), 1, 0, 0)
      val endTime = beginTime.plusMonths(1).minusMinutes(1)
      return ParseTimeInfo(beginTime, endTime, result.range.first, result.range.last, "2.2.0", "ABSOLUTEDATE")
    }
  }
}
