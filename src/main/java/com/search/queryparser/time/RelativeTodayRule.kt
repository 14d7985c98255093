/*
 * Maps a captured word meaning today to the span from midnight to 23:59 of the current day, tagged
 * "7.1.5" with the match's span.
 */
package com.search.queryparser.time

import java.time.LocalDateTime

internal object RelativeTodayRule : (MatchResult) -> ParseTimeInfo? {
    override fun invoke(result: MatchResult): ParseTimeInfo? {
        // 获取匹配上的两个子字符串组成的列表.
        val strList = result.destructured.toList()
        val str1 = strList[0]
        // Only the seven listed words are accepted; any other value throws
        // IllegalArgumentException. Adding zero days leaves today's midnight unchanged.
        val startTime = when(str1){
            "今个", "今天", "今日", "当天", "当日", "本天", "本日"  -> LocalDateTime.of(LocalDateTime.now().year, LocalDateTime.now().month, LocalDateTime.now().dayOfMonth,0,0).plusDays(0L)
            else -> throw IllegalArgumentException("Unexpected value")
        }
        // Adding a day and subtracting one minute makes the inclusive end 23:59 on the same day.
        val endTime = startTime.plusDays(1L).minusMinutes(1)
        val backupStart = result.range.first
        val backupEnd = result.range.last
        return ParseTimeInfo(startTime, endTime, backupStart, backupEnd, "7.1.5", "RELATIVEDATE")
    }
}
