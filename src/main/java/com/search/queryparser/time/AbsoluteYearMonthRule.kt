/*
 * Maps a year and month match to the whole month, from the 1st at 00:00 to the last day at 23:59.
 * Two-digit years such as "23" become 2023, and the month goes through
 * TimeStringUtils.timeStringToInt.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal object AbsoluteYearMonthRule : (MatchResult) -> ParseTimeInfo? {
  override fun invoke(result: MatchResult): ParseTimeInfo? {
    val (yearStr, monthStr) = result.destructured
    val isTwoDigitYear = (yearStr.length==2)

    val year = if (isTwoDigitYear){
      yearStr.toInt()+2000
    }else{
      yearStr.toInt()
    }
    val month = TimeStringUtils.timeStringToInt(monthStr)
    // An invalid month throws DateTimeException, which is not caught.
    val beginTime = LocalDateTime.of(year,month,1,0,0)
    val endTime = beginTime.plusMonths(1).minusMinutes(1)
    return ParseTimeInfo(beginTime,endTime,result.range.first,result.range.last,"3.3","ABSOLUTEDATE")
  }
}
