/*
 * Handles lunar yearly rules: dates are converted through ICU's ChineseCalendar to lunar year,
 * month and day, and the INTERVAL check compares those parts. COUNT is not enforced for this
 * frequency.
 */
package com.oplus.oss.enginecore.searchengine.utils.rrule.freq

import com.oplus.oss.enginecore.searchengine.utils.rrule.RecurrenceRule

import android.icu.util.Calendar
import android.icu.util.ChineseCalendar

import java.time.ZonedDateTime

internal class LunarYearlyMatcher(rRule: RecurrenceRule) : FreqMatcher(rRule) {
    override fun checkInterval(
        scheduleStartDateTime: ZonedDateTime,
        rangeStartDateTime: ZonedDateTime
    ): Boolean {
        if (rRule.interval == null) {
            // Without INTERVAL, every date passes this check.
            return true
        }
        val scheduleLunarDate = toLunarDate(scheduleStartDateTime)
        val currentLunarDateDate = toLunarDate(rangeStartDateTime)

        // With BY rules present, INTERVAL is not applied here; the BY matchers decide.
        if (byRules.isNotEmpty())  return true
        else {
            if (currentLunarDateDate.day < scheduleLunarDate.day) return false
            val intervalDiff = currentLunarDateDate.day - scheduleLunarDate.day

            // Passes only within the start's lunar month and year, on days whose offset is a
            // multiple of INTERVAL: start day 5 with INTERVAL=2 passes days 7 and 9.
            return (scheduleLunarDate.month == currentLunarDateDate.month) &&
                    (scheduleLunarDate.year == currentLunarDateDate.year) &&
                    ((intervalDiff % rRule.interval.value) == 0)
        }
    }

    override fun checkIntervalCount(
        scheduleStartDateTime: ZonedDateTime,
        rangeStartDateTime: ZonedDateTime
    ): Boolean {
        // 农历不做次数计算，这里直接通过
        return true
    }

    /**
     * 将 dateTime 转换为农历日期
     * @param dateTime 日程时间，精度有效天
     * @return 农历年月日
     */
    fun toLunarDate(dateTime: ZonedDateTime): YearMonthDay {
        // 使用ICU中的农历日历
        val lunarCalendar = ChineseCalendar()
        // Whole seconds are used, and the date's zone is not passed, so the calendar's own default
        // zone decides the lunar day.
        lunarCalendar.timeInMillis = dateTime.toEpochSecond() * 1000
        val lunarYear = lunarCalendar.get(Calendar.YEAR)
        val lunarMonth = lunarCalendar.get(Calendar.MONTH) + 1  // 月份从0开始，所以加1
        val lunarDay = lunarCalendar.get(Calendar.DAY_OF_MONTH)
        return YearMonthDay(lunarYear, lunarMonth, lunarDay)
    }
}
