/*
 * Turns an explicit year, month and scope match into a span within that month. Two-digit years get
 * 2000 added, the month goes through TimeStringUtils.timeStringToInt, and the scope string picks
 * the part. Each span ends one minute before the next one begins, so the parts never overlap.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal object AbsoluteYearMonthPeriodRule : (MatchResult) -> ParseTimeInfo? {
  override fun invoke(result: MatchResult): ParseTimeInfo? {
    val (yearStr, monthStr, scope) = result.destructured
    val isTwoDigitYear = (yearStr.length == 2)
    val year = if (isTwoDigitYear) (yearStr.toInt() + 2000) else yearStr.toInt()

    val month = TimeStringUtils.timeStringToInt(monthStr)
    // scope of the month: 1st-10th, 11th-20th, 21st-end, otherwise the whole month
    val parseTime = when (scope) {
      "初", "上旬","月初" -> {
        val begin = LocalDateTime.of(year, month, 1, 0, 0)
        // The 11th at 00:00 minus one minute gives the 10th at 23:59.
        val end = LocalDateTime.of(year, month, 11, 0, 0).minusMinutes(1)
        begin to end
      }
      "中旬" -> {
        val begin = LocalDateTime.of(year, month, 11, 0, 0)
        val end = LocalDateTime.of(year, month, 21, 0, 0).minusMinutes(1)
        begin to end
      }
      "底", "末", "下旬","月底","月末" -> {
        val begin = LocalDateTime.of(year, month, 21, 0, 0)
        // Computing from the 1st makes months of any length end on their last day, for example 30
        // April 23:59.
        val end = LocalDateTime.of(year, month, 1, 0, 0).plusMonths(1).minusMinutes(1)
        begin to end
      }
      else -> {
        val begin = LocalDateTime.of(year, month, 1, 0, 0)
        val end = LocalDateTime.of(year, month, 1, 0, 0).plusMonths(1).minusMinutes(1)
        begin to end
      }
    }

    return ParseTimeInfo(parseTime.first, parseTime.second, result.range.first, result.range.last, "3.3.0", "ABSOLUTEDATE")
  }
}
