/*
 * Builds a ParseTimeInfo for a day whose year is given relative to now: the year text goes through
 * TimeStringUtils.yearToInt, and the result is added to the current year. The span covers that day
 * up to 23:59. When the day is invalid for the month, it covers the whole month.
 */
package com.search.queryparser.time

import java.time.DateTimeException
import java.time.LocalDateTime

internal object AbsoluteRelativeYearMonthDayRule :
    Function1<MatchResult, ParseTimeInfo?> {
        override fun invoke(result: MatchResult): ParseTimeInfo? {
            val regValues = result.destructured.match.groupValues
            // 提取结果，转换成对应的整数类型
            val year = regValues[1]
            val month = regValues[2]
            val day = regValues[3]
            // E.g. a converted value of 1 in 2024 gives the year 2025.
            TimeStringUtils.yearToInt(year).plus(LocalDateTime.now().year).run {
                try {
                    return LocalDateTime.of(this, month.toInt(), day.toInt(), 0, 0)
                        .run {
                            ParseTimeInfo(this, this.plusDays(1).minusMinutes(1), result.range.first, result.range.last, "1.1.0", "ABSOLUTEDATE")
                        }
                } catch (e: DateTimeException) {
                    return LocalDateTime.of(this, month.toInt(), 1, 0, 0)
                        .run {
                            ParseTimeInfo(this, this.plusMonths(1).minusMinutes(1), result.range.first, result.range.last, "1.1.0", "ABSOLUTEDATE")
                        }
                }
            }
        }
    }
