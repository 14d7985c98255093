/*
 * Resolves a three-group match, ignoring the middle group, to the given day in the current year
 * from 00:00 to 23:59. The result widens to the whole month when the calendar rejects the day.
 */
package com.search.queryparser.time

import java.time.DateTimeException
import java.time.LocalDateTime

internal object AbsoluteDelimitedMonthDayRule : (MatchResult) -> ParseTimeInfo? {
  override fun invoke(result: MatchResult): ParseTimeInfo? {
    val (monStr, _, dayStr) = result.destructured
    try {
      val dateTime = LocalDateTime.of(LocalDateTime.now().year, monStr.toInt(), dayStr.toInt(), 0, 0)
      val end = dateTime.plusDays(1).minusMinutes(1)
      return ParseTimeInfo(dateTime, end, result.range.first, result.range.last, "2.2", "ABSOLUTEDATE")
    } catch (e: DateTimeException) {
      // A month outside 1..12 throws here as well and escapes the rule.
      val beginTime = LocalDateTime.of(LocalDateTime.now().year, monStr.toInt(), 1, 0, 0)
      val endTime = beginTime.plusMonths(1).minusMinutes(1)
      return ParseTimeInfo(beginTime, endTime, result.range.first, result.range.last, "2.2", "ABSOLUTEDATE")
    }
  }
}
