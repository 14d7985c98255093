/*
 * Builds a time span from a year offset, a month and a scope word, adding the offset that
 * TimeStringUtils.yearToInt returns to the current year. Each span ends at 23:59, one minute
 * before the next span would begin, and the match's inclusive indices go with it into
 * ParseTimeInfo.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal object AbsoluteRelativeYearMonthPeriodRule : (MatchResult) -> ParseTimeInfo? {
  override fun invoke(result: MatchResult): ParseTimeInfo? {
    val (yearStr, _, monStr, scopeStr) = result.destructured
    val nowYear = LocalDateTime.now().year
    val baseYear = TimeStringUtils.yearToInt(yearStr)
    val baseMonth = TimeStringUtils.timeStringToInt(monStr)
    // If yearToInt returns 1 and the clock reads 2024, year is 2025.
    val year = nowYear + baseYear

    // scope of the month: 1st-10th, 11th-20th, 21st-end, otherwise the whole month
    val parseTime = when(scopeStr){
      "初","上旬","月初" ->{
        val begin = LocalDateTime.of(year,baseMonth,1,0,0)
        val end = LocalDateTime.of(year,baseMonth,11,0,0).minusMinutes(1L)
        begin to end
      }
      "中旬" ->{
        val begin = LocalDateTime.of(year,baseMonth,11,0,0)
        val end = LocalDateTime.of(year,baseMonth,21,0,0).minusMinutes(1L)
        begin to end
      }
      "底","末","下旬","月底","月末" ->{
        val begin = LocalDateTime.of(year,baseMonth,21,0,0)
        // Adding a month to the 1st finds the true month end, for example 21 Feb 2024 00:00 to 29
        // Feb 23:59.
        val end = LocalDateTime.of(year,baseMonth,1,0,0).plusMonths(1L).minusMinutes(1L)
        begin to end
      }
      else -> {
        val begin = LocalDateTime.of(year,baseMonth,1,0,0)
        val end = LocalDateTime.of(year,baseMonth,1,0,0).plusMonths(1L).minusMinutes(1L)
        begin to end
      }
    }
    return ParseTimeInfo(parseTime.first,parseTime.second,result.range.first,result.range.last,"3.2.0","ABSOLUTEDATE")
  }
}
