/*
 * Turns parsed time matches into TimeRange objects. The single-item method copies the start and
 * end year, month and day, plus the match type. It carries over a custom_time_extract flag only
 * when it is 1001 or 1002. It then sets the entity to the matched slice of the query. The list
 * method runs each non-null entry through it.
 */
package com.search.queryparser.utils

import android.os.Bundle
import com.search.queryparser.time.ParseTimeInfo
import java.util.Locale

object TimeRangeConverter {
    private const val TAG = "TimeRangeConverter"

    fun parseTimeInfo2TimeRange(parseTimeInfo: ParseTimeInfo, queryWords: String?): TimeRange {
        val timeRange = TimeRange()
        // A missing extra gives null, and a missing key gives -1. Both fall to the empty branch,
        // so the TimeRange keeps its own default extra.
        when (parseTimeInfo.extra?.getInt("custom_time_extract", -1)) {
            1001 -> {
                val bundle = Bundle()
                bundle.putInt(
                    "custom_time_extract",
                    1001
                )
                timeRange.extra = bundle
            }

            1002 -> {
                val bundle = Bundle()
                bundle.putInt(
                    "custom_time_extract",
                    1002
                )
                timeRange.extra = bundle
            }

            else -> {}
        }

        timeRange.setYearRange(parseTimeInfo.startTime.year, parseTimeInfo.endTime.year)
        timeRange.setMonthRange(parseTimeInfo.startTime.monthValue, parseTimeInfo.endTime.monthValue)
        timeRange.setDayRange(parseTimeInfo.startTime.dayOfMonth, parseTimeInfo.endTime.dayOfMonth)
        timeRange.setMatchType(parseTimeInfo.matchType)

        var entity = queryWords
        if (!queryWords.isNullOrEmpty()) {
            val startIdx = parseTimeInfo.startIdx
            val endIdx = parseTimeInfo.endIdx
            // endIdx is inclusive. For "Last Week Photos" with startIdx 0 and endIdx 8, the entity
            // becomes "last week". Out-of-range or reversed indices leave the entity as the whole
            // query, unchanged in case.
            if (startIdx >= 0 && endIdx < queryWords.length && startIdx <= endIdx) {
                entity = queryWords.substring(startIdx, endIdx + 1).lowercase(Locale.ROOT)
            }
        }

        timeRange.entity = entity

        QpLog.d(TAG, "ruleName:${parseTimeInfo.ruleName}, entity:${timeRange.entity}")

        return timeRange
    }

    fun parseTimeInfos2TimeRanges(
        parseTimeInfos: MutableList<ParseTimeInfo?>,
        queryWords: String
    ): MutableList<TimeRange> {
        val timeRanges = mutableListOf<TimeRange>()

        // Null entries are skipped, so the result can be shorter than the input.
        for (parseTimeInfo in parseTimeInfos) {
            parseTimeInfo?.let {
                val timeRange = parseTimeInfo2TimeRange(it, queryWords)
                timeRanges.add(timeRange)
            }
        }

        return timeRanges
    }
}
