/*
 * Resolves a year offset and month match to the whole month, where the year is the current year
 * plus what TimeStringUtils.yearToInt returns for the first group.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal object  AbsoluteRelativeYearMonthRule: (MatchResult) -> ParseTimeInfo?{
  override fun invoke(result: MatchResult): ParseTimeInfo? {
    val (yearStr, _, monStr) = result.destructured
    val nowYear = LocalDateTime.now().year
    val baseYear = TimeStringUtils.yearToInt(yearStr)
    val baseMonth = TimeStringUtils.timeStringToInt(monStr)
    val year = nowYear + baseYear

    val begin = LocalDateTime.of(year,baseMonth,1,0,0)
    // For example, month 2 of 2024 ends at Feb 29 23:59.
    val end = begin.plusMonths(1).minusMinutes(1L)
    return ParseTimeInfo(begin,end,result.range.first,result.range.last,"3.2","ABSOLUTEDATE")
  }
}
