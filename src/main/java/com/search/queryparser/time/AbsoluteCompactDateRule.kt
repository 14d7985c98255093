/*
 * Turns a match of year, month and day groups into a ParseTimeInfo spanning that day from 00:00 to
 * 23:59, along with the match's inclusive start and end indices.
 */
package com.search.queryparser.time

import java.time.DateTimeException
import java.time.LocalDateTime

internal object AbsoluteCompactDateRule : (MatchResult) -> ParseTimeInfo? {
  override fun invoke(result: MatchResult): ParseTimeInfo? {
    val (yearStr, monStr, dayStr) = result.destructured
    val isTwoDigitYear = (yearStr.length == 2)
    // A two-digit year gets 2000 added, so "24" gives 2024; any other length is used as written.
    val year = if (isTwoDigitYear) (yearStr.toInt() + 2000) else yearStr.toInt()
    return try {
      val beginTime = LocalDateTime.of(year, monStr.toInt(), dayStr.toInt(), 0, 0)
      val endTime = beginTime.plusDays(1).minusMinutes(1)
      return ParseTimeInfo(beginTime, endTime, result.range.first, result.range.last, "1.2.0", "ABSOLUTEDATE")
    } catch (e: DateTimeException) {
      // invalid day: fall back to the whole month
      val beginTime = LocalDateTime.of(year, monStr.toInt(), 1, 0, 0)
      val endTime = beginTime.plusMonths(1).minusMinutes(1)
      return ParseTimeInfo(beginTime, endTime, result.range.first, result.range.last, "1.2.0", "ABSOLUTEDATE")
    }
  }
}
