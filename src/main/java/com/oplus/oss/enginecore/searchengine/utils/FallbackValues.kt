package com.oplus.oss.enginecore.searchengine.utils

import com.oplus.oss.common.utils.TimeUtils
import com.search.queryparser.utils.TimeRange
import com.search.queryparser.utils.TimeRangeList
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Time values used when a query brings none, and the conversions of a parsed [TimeRange].
 * Date-time strings are ISO local date-times ("2024-05-01T00:00:00") in the system zone.
 */
object FallbackValues {
    private const val DEFAULT_DAYS = 30L
    private val isoFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

    /**
     * The last 30 days: from the start of the day 30 days ago to the end of today.
     */
    @JvmStatic
    fun defaultTimeRange(): Pair<String, String> {
        val today = LocalDate.now()
        val start = today.minusDays(DEFAULT_DAYS).atStartOfDay()
        val end = today.atTime(LocalTime.of(23, 59, 59))
        return start.format(isoFormatter) to end.format(isoFormatter)
    }

    /**
     * Epoch millis as an ISO local date-time, or null for a non-positive value.
     */
    @JvmStatic
    fun formatTimestamp(millis: Long): String? {
        if (millis <= 0) {
            return null
        }
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault())
            .format(isoFormatter)
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" text for display, "" when there is no time.
     */
    @JvmStatic
    fun toDisplayString(millis: Long?): String = TimeUtils.formatTimestamp(millis)

    /**
     * Unset parts are filled from the widest value: the current year, months 1..12, the first to
     * the last day of the month. Hours keep the range's own bounds (0..23 by default).
     */
    @JvmStatic
    fun toLocalDateTimePair(range: TimeRange): Pair<LocalDateTime, LocalDateTime> {
        val now = LocalDate.now()
        val startYear = valueOr(range.yearRange.first, now.year)
        val endYear = valueOr(range.yearRange.second, startYear)
        val startMonth = valueOr(range.monthRange.first, 1)
        val endMonth = valueOr(range.monthRange.second, 12)
        val startDay = valueOr(range.dayRange.first, 1)
        val lastDay = YearMonth.of(endYear, endMonth).lengthOfMonth()
        val endDay = minOf(valueOr(range.dayRange.second, lastDay), lastDay)
        val startHour = valueOr(range.hourRange.first, 0).coerceIn(0, 23)
        val endHour = valueOr(range.hourRange.second, 23).coerceIn(0, 23)
        val start = LocalDateTime.of(startYear, startMonth, startDay, startHour, 0, 0)
        val end = LocalDateTime.of(endYear, endMonth, endDay, endHour, 59, 59, 999_000_000)
        return start to end
    }

    /**
     * Both ends in epoch millis, inclusive.
     */
    @JvmStatic
    fun toMillisPair(range: TimeRange): Pair<Long, Long> {
        val (start, end) = toLocalDateTimePair(range)
        val zone = ZoneId.systemDefault()
        return start.atZone(zone).toInstant().toEpochMilli() to end.atZone(zone).toInstant().toEpochMilli()
    }

    /**
     * True when the time lies in any date range of the list; false for no list or no ranges.
     */
    @JvmStatic
    fun isInTimeRange(millis: Long, ranges: TimeRangeList?): Boolean {
        val dateRanges = ranges?.dateRangeList ?: return false
        return dateRanges.any { range ->
            val (start, end) = toMillisPair(range)
            millis in start..end
        }
    }

    /**
     * -1 (or null) marks an unset part.
     */
    private fun valueOr(value: Int?, fallback: Int): Int = if (value == null || value < 0) fallback else value
}
