/*
 * Maps a two-group month and day match to that day in the current year, from 00:00 to 23:59, and
 * falls back to the whole month when the day does not exist.
 */
package com.search.queryparser.time

import java.time.DateTimeException
import java.time.LocalDateTime

internal object AbsoluteMonthDayRule : (MatchResult) -> ParseTimeInfo? {
  override fun invoke(result: MatchResult): ParseTimeInfo? {
    val (monStr, dayStr) = result.destructured
    try {

      val dateTime = LocalDateTime.of(LocalDateTime.now().year, monStr.toInt(), dayStr.toInt(), 0, 0)
      // Ending one minute before the next midnight keeps the end inside the same day, for example
      // March 5 at 23:59.
      val end = dateTime.plusDays(1).minusMinutes(1)
      return ParseTimeInfo(dateTime, end, result.range.first, result.range.last, "2.1", "ABSOLUTEDATE")
    } catch (e: DateTimeException) {
      val beginTime = LocalDateTime.of(LocalDateTime.now().year, monStr.toInt(), 1, 0, 0)
      val endTime = beginTime.plusMonths(1).minusMinutes(1)
      return ParseTimeInfo(beginTime, endTime, result.range.first, result.range.last, "2.1", "ABSOLUTEDATE")
    }
  }
}
