/*
 * Maps a year and month match, skipping its middle group, to the whole month, from the 1st at
 * 00:00 to the last day at 23:59.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal object AbsoluteDelimitedYearMonthRule : (MatchResult) -> ParseTimeInfo? {
  override fun invoke(result: MatchResult): ParseTimeInfo? {
    val (yearStr, _, monthStr) = result.destructured
    val isTwoDigitYear = (yearStr.length == 2)

    val year = if (isTwoDigitYear) {
      yearStr.toInt() + 2000
    } else {
      yearStr.toInt()
    }
    // No DateTimeException is caught, so a month outside 1..12 propagates to the caller.
    val beginTime = LocalDateTime.of(year, monthStr.toInt(), 1, 0, 0)
    val endTime = beginTime.plusMonths(1).minusMinutes(1)
    return ParseTimeInfo(beginTime, endTime, result.range.first, result.range.last, "3.4", "ABSOLUTEDATE")
  }
}
