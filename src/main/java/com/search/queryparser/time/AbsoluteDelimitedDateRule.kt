/*
 * Turns a year, month and day match into a ParseTimeInfo for that whole day, from midnight to
 * 23:59, with the match's start and inclusive end offsets. When the day does not exist in that
 * month, the span becomes the whole month instead. Both year branches run the same logic and
 * differ only in the year value.
 */
package com.search.queryparser.time

import java.time.DateTimeException
import java.time.LocalDateTime

internal object AbsoluteDelimitedDateRule :
    Function1<MatchResult, ParseTimeInfo?> {
        override fun invoke(result: MatchResult): ParseTimeInfo? {
            // Only groups 1, 3 and 5 are read, so groups 2 and 4 are skipped.
            val regValues = result.destructured.match.groupValues
            val year = regValues[1]
            val month = regValues[3]
            val day = regValues[5]
            // 两位年份按 20xx 处理
            if (year.length == 2) (year.toInt() + 2000).run {
                try {
                    return LocalDateTime.of(this, month.toInt(), day.toInt(), 0, 0)
                        .run{
                            // Ending one minute before the next midnight keeps the span inside the
                            // day, e.g. 2023-04-05T00:00 to 2023-04-05T23:59.
                            ParseTimeInfo(this, this.plusDays(1).minusMinutes(1), result.range.first, result.range.last, "1.2", "ABSOLUTEDATE")
                        }
                } catch (e: DateTimeException) {
                    // Reached when the day is out of range for the month, e.g. 2023, 4, 31 gives
                    // 2023-04-01T00:00 to 2023-04-30T23:59.
                    return LocalDateTime.of(this, month.toInt(), 1, 0, 0)
                        .run {
                            ParseTimeInfo(this, this.plusMonths(1).minusMinutes(1), result.range.first, result.range.last, "1.2", "ABSOLUTEDATE")
                        }
                }
            }
            else{
                // Years of any other length are used as written.
                year.toInt().run{
                    try {
                        return LocalDateTime.of(this, month.toInt(), day.toInt(), 0, 0)
                            .run{
                                ParseTimeInfo(this, this.plusDays(1).minusMinutes(1), result.range.first, result.range.last, "1.2", "ABSOLUTEDATE")
                            }
                    } catch (e: DateTimeException) {
                        return LocalDateTime.of(this, month.toInt(), 1, 0, 0)
                            .run {
                                ParseTimeInfo(this, this.plusMonths(1).minusMinutes(1), result.range.first, result.range.last, "1.2", "ABSOLUTEDATE")
                            }
                    }
                }
            }
        }
    }
