package com.oplus.oss.enginecore.searchengine.utils.rrule.freq

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.utils.rrule.FreqType
import com.oplus.oss.enginecore.searchengine.utils.rrule.RRuleParser
import com.oplus.oss.enginecore.searchengine.utils.rrule.RecurrenceRule
import com.oplus.oss.enginecore.searchengine.utils.rrule.RulePart
import com.oplus.oss.enginecore.searchengine.utils.rrule.UnSupportRuleError
import com.oplus.oss.enginecore.searchengine.utils.rrule.by.ByMatcher

import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * 规则匹配器类
 * @property rRule 当前规则匹配器对应的重复规则
 */
internal sealed class FreqMatcher(val rRule: RecurrenceRule) {
    /**
     * Holds the matchers of the rule parts present, in priority order. Parts without a matcher are
     * dropped.
     */
    val byRules: MutableList<ByMatcher<*>>

    companion object Factory {
        // Returns null when the rule text cannot be parsed. A rule with BYSETPOS throws
        // UnSupportRuleError instead.
        fun parse(rule: String): FreqMatcher? {
            RRuleParser.parse(rule)?.let { rec ->
                if (rec.bySetPos != null) throw UnSupportRuleError("UnSupport bySetPos")
                return when (rec.freq) {
                    FreqType.LUNAR_YEARLY -> LunarYearlyMatcher(rec)
                    FreqType.YEARLY -> YearlyFrequency(rec)
                    FreqType.MONTHLY -> MonthlyMatcher(rec)
                    FreqType.WEEKLY -> WeeklyFrequency(rec)
                    FreqType.DAILY -> DailyMatcher(rec)
                }
            }
            return null
        }
    }

    init {
        // Absent parts are removed before sorting. The priority order decides which BY check runs
        // first in matchesBy.
        val byRulesList = listOfNotNull(
            rRule.byMonth,
            rRule.byWeekNo,
            rRule.byMonthDay,
            rRule.byYearDay,
            rRule.byDay
        ).sortedWith(PriorityComparator())
        byRules = byRulesList.mapNotNull { by -> by.matcher }.toMutableList()
    }

    /**
     * 判断该日程是否在指定时间范围内发生
     * @param rangeStartDateTime ZonedDateTime 查询起始时间
     * @param rangeEndDateTime ZonedDateTime 查询结束时间
     * @return 如果在指定时间范围内发生则返回 true，否则返回 false
     */
    open fun occursInRange(
        scheduleStartDateTime: ZonedDateTime,
        scheduleEndDateTime: ZonedDateTime,
        rangeStartDateTime: ZonedDateTime,
        rangeEndDateTime: ZonedDateTime
    ): Boolean {
        // 针对每个单独天左匹配，满足其一就算通过
        splitByDay(rangeStartDateTime, rangeEndDateTime).forEach {
            // Each day slice is checked on its own, so a range spanning several days passes if any
            // single day matches.
            if (matchesSchedule(scheduleStartDateTime, scheduleEndDateTime, it.first, it.second)) {
                return true
            }
        }
        return false
    }

    /**
     * 判断当前日程的时间是否匹配 RRule 规则
     *
     * @param rangeStartDateTime 查询起始时间范围
     * @param rangeEndDateTime 查询结束时间范围
     * @return 如果当前时间符合规则则返回 true，否则返回 false
     */
    fun matchesSchedule(
        scheduleStartDateTime: ZonedDateTime,
        scheduleEndDateTime: ZonedDateTime,
        rangeStartDateTime: ZonedDateTime,
        rangeEndDateTime: ZonedDateTime
    ): Boolean {
        // Checks run in order: until, start date and time of day first, then interval, then count.
        // The first failure is logged and stops the evaluation.
        if (!matchesBasic(
                scheduleStartDateTime,
                scheduleEndDateTime,
                rangeStartDateTime,
                rangeEndDateTime
            )
        ) {
            DmpLog.debug("FreqMatcher", "CheckBasicPart failed")
            return false
        }
        if (!checkInterval(scheduleStartDateTime, rangeStartDateTime)) {
            DmpLog.debug("FreqMatcher", "checkInterval failed")
            return false
        }
        // 没有by规则部分匹配时需要校正 interval 和 count
        if (byRules.isEmpty() && !checkIntervalCount(scheduleStartDateTime, rangeStartDateTime)) {
            DmpLog.debug("FreqMatcher", "checkIntervalCount failed")
            return false
        }
        // 有by规则，用by规则进行匹配
        if (byRules.isNotEmpty() && !matchesBy(rangeStartDateTime)) {
            DmpLog.debug("FreqMatcher", "checkBy failed")
            return false
        }
        // 有by规则时，用by规则匹配计算次数从而判断是否符合重复规则
        if (byRules.isNotEmpty() && !matchesByCount(scheduleStartDateTime, rangeStartDateTime)) {
            DmpLog.debug("FreqMatcher", "checkByCount failed")
            return false
        }
        return true
    }

    /**
     * 判断当前完整的日程开始时间是否在指定时间范围内
     * @param scheduleStartDateTime 日程开始时间
     * @param rangeStartDateTime 查询起始
     * @return 如果在指定时间范围内则返回 true，否则返回 false
     */
    fun matchesBasic(
        scheduleStartDateTime: ZonedDateTime,
        scheduleEndDateTime: ZonedDateTime,
        rangeStartDateTime: ZonedDateTime,
        rangeEndDateTime: ZonedDateTime
    ): Boolean {
        // An UNTIL at or before the range start rejects the range; an empty UNTIL is ignored.
        rRule.until?.let { until ->
            // 规则的until时间比当前日程还早则需要排除
            if (!checkUntil(until.value, rangeStartDateTime)) return false
        }
        // Days before the schedule's start date never match, whatever their time of day.
        if (!isDateNotBefore(scheduleStartDateTime, rangeStartDateTime)) return false
        if (!checkTimeOfDay(scheduleStartDateTime, scheduleEndDateTime, rangeStartDateTime, rangeEndDateTime)) return false
        return true
    }

    /**
     * 只有规则的开始日期大于或等于重复规则的开始日期
     * @param scheduleStartDateTime 日程范围开始时间
     * @param rangeStartDateTime 查询起始
     * @return 如果在指定时间范围内则返回 true，否则返回 false
     */
    fun isDateNotBefore(
        scheduleStartDateTime: ZonedDateTime,
        rangeStartDateTime: ZonedDateTime
    ): Boolean {
        return rangeStartDateTime.toLocalDate() >= scheduleStartDateTime.toLocalDate()
    }

    /**
     * 抽象描述 interval 是否符合规则
     * @param scheduleStartDateTime 日程开始时间
     * @param rangeStartDateTime 查询起始时间
     * @return 如果符合 interval 规则则返回 true，否则返回 false
     */
    abstract fun checkInterval(
        scheduleStartDateTime: ZonedDateTime,
        rangeStartDateTime: ZonedDateTime
    ): Boolean

    /**
     * 判断当前日程的时间是否匹配 by 规则
     * @param time 需要匹配的时间
     * @return 如果匹配所有 by 规则则返回 true，否则返回 false
     */
    fun matchesBy(time: ZonedDateTime): Boolean {
        try {
            // Every BY matcher must pass. A malformed number in any rule part is logged and counts
            // as no match.
            byRules.forEach { rule ->
                if (!rule.matches(time)) return false
            }

        } catch (e: NumberFormatException) {
            DmpLog.errorWithThrowable("FreqMatcher", e.message, e)
            return false
        }
        return true
    }

    // 有by属性的，需要额外使用by规则进行计算日程次数来判断重复规则
    fun matchesByCount(
        scheduleStartDateTime: ZonedDateTime,
        rangeEndDateTime: ZonedDateTime
    ): Boolean {
        // Walks one day at a time from the schedule start, counting days that pass both the
        // interval and BY checks. Returns false once the count reaches COUNT on a day before the
        // checked day. The cost grows with the number of days elapsed.
        if (rRule.count == null) return true
        var count = 0
        var currentStartDateTime =
            scheduleStartDateTime.withZoneSameInstant(scheduleStartDateTime.zone)
        while (currentStartDateTime <= rangeEndDateTime) {
            if (checkInterval(currentStartDateTime, rangeEndDateTime) && matchesBy(
                    currentStartDateTime
                )
            ) {
                count++
            }
            if (count >= rRule.count.value &&
                currentStartDateTime.toLocalDate() < rangeEndDateTime.toLocalDate()
            ) return false
            currentStartDateTime = currentStartDateTime.plusDays(1)
        }
        return true
    }

    // 不包含by属性的，上那一级逻辑中已经计算出了当前日程是第几次重复，如果超过了次数则返回false
    abstract fun checkIntervalCount(
        scheduleStartDateTime: ZonedDateTime,
        rangeStartDateTime: ZonedDateTime
    ): Boolean

    /**
     * 判断当前日程的时间是否匹配 until 规则
     * @param endTime 规则的 until 时间，格式:yyyyMMdd 或 yyyyMMddTHHmmssZ
     * @param dateTime 需要比较的时间
     * @return until 时间晚于 dateTime 时返回 true
     */
    fun checkUntil(endTime: String, dateTime: ZonedDateTime): Boolean {
        // 遇到类似"COUNT=60;UNTIL=;FREQ=WEEKLY;INTERVAL=2"这样的异常规则 UNTIL后是空的。也不能匹配到具体日期，直接忽略
        if (endTime.isEmpty()) return true
        // An 8-character date-only UNTIL is read as midnight UTC of that day, so both formats
        // parse with one pattern.
        val endTimeTemp = if (endTime.length == 8) "${endTime}T000000Z" else endTime
        val endDate = Instant.from(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssX").parse(endTimeTemp)).epochSecond
        val currentTime = dateTime.toEpochSecond()
        // The comparison is strict, so an UNTIL equal to the checked instant fails.
        return endDate > currentTime
    }

    // 判断按天规则 需要在 dateTime 的时分秒上校验
    fun checkTimeOfDay(
        scheduleStartDateTime: ZonedDateTime,
        scheduleEndDateTime: ZonedDateTime,
        rangeStartDateTime: ZonedDateTime,
        rangeEndDateTime: ZonedDateTime
    ): Boolean {
        val startTime = scheduleStartDateTime.toLocalTime()
        val endTime = scheduleEndDateTime.toLocalTime()
        // Only times of day are compared; dates only tell whether the schedule runs past midnight.
        // The schedule's time window must overlap the slice's window; for example, 09:00–10:00
        // overlaps a 09:30–23:59:59 slice.
        if (scheduleEndDateTime.toLocalDate() > scheduleStartDateTime.toLocalDate()) {
            return startTime <= rangeEndDateTime.toLocalTime() || endTime >= rangeStartDateTime.toLocalTime()
        }
        return startTime <= rangeEndDateTime.toLocalTime() && endTime >= rangeStartDateTime.toLocalTime()
    }

    fun splitByDay(
        startDateTime: ZonedDateTime,
        endDateTime: ZonedDateTime
    ): List<Pair<ZonedDateTime, ZonedDateTime>> {
        val ranges = mutableListOf<Pair<ZonedDateTime, ZonedDateTime>>()
        var currentStart = startDateTime
        // Builds per-day slices. The first slice starts at startDateTime, middle slices cover
        // 00:00:00–23:59:59, and the last slice ends at endDateTime. For example, Mon 10:00 to Wed
        // 08:00 gives three slices. An end date before the start date gives an empty list.
        while (currentStart.toLocalDate() <= endDateTime.toLocalDate()) {
            val currentEnd = if (currentStart.toLocalDate() == endDateTime.toLocalDate()) {
                endDateTime
            } else {
                currentStart
                    .withHour(23)
                    .withMinute(59)
                    .withSecond(59)
            }
            ranges.add(currentStart to currentEnd)
            currentStart = currentStart
                .plusDays(1)
                .withHour(0)
                .withMinute(0)
                .withSecond(0)
        }
        return ranges
    }

    /**
     * 优先级比较器
     */
    class PriorityComparator : Comparator<RulePart<*>?> {
        override fun compare(o1: RulePart<*>?, o2: RulePart<*>?): Int {
            // compareValues places a null priority before any non-null one.
            return compareValues(o1?.priority, o2?.priority)
        }
    }
}
