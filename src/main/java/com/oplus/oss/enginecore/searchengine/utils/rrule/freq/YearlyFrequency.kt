package com.oplus.oss.enginecore.searchengine.utils.rrule.freq

import com.oplus.oss.enginecore.searchengine.utils.rrule.RecurrenceRule
import com.oplus.oss.enginecore.searchengine.utils.rrule.by.ByMonthMatcher
import com.oplus.oss.enginecore.searchengine.utils.rrule.by.ByWeekOfYearMatcher
import com.oplus.oss.enginecore.searchengine.utils.rrule.by.ByWeekdayMatcher
import java.time.ZonedDateTime

internal class YearlyFrequency(rRule: RecurrenceRule) : FreqMatcher(rRule) {

    /**
     * One tracker per instance holds the schedule start, so calls on the same instance share this
     * state.
     */
    private val byTracker = ByWeekdayMatcher()

    init {
        // The week day tracker is only added when the last by rule is a
        // month or a week of year rule.
        if (byRules.isNotEmpty()) {
            val lastRule = byRules.last()
            if (lastRule is ByMonthMatcher || lastRule is ByWeekOfYearMatcher) {
                // Day of month is used after a month rule, week of year after a week-of-year rule.
                this.byTracker.useMonthDay = lastRule is ByMonthMatcher
                // Appended so the tracker is the last by rule evaluated.
                byRules.add(byTracker)
            }
        }
    }

    override fun checkInterval(scheduleStartDateTime: ZonedDateTime, rangeStartDateTime: ZonedDateTime): Boolean {
        // If no INTERVAL then we have nothing to check
        if (rRule.interval == null) return true

        // If there are not by rules then the recurrence is not due
        // unless both the month and the day of the month match
        val monthsDiffer = scheduleStartDateTime.monthValue != rangeStartDateTime.monthValue
        val dayOfMonthsDiffer = scheduleStartDateTime.dayOfMonth != rangeStartDateTime.dayOfMonth

        if (byRules.isEmpty() && (monthsDiffer || dayOfMonthsDiffer))
            return false

        // Only calendar years are compared. December to the following January counts as 1 year.
        val yearsBetween = rangeStartDateTime.year - scheduleStartDateTime.year
        return yearsBetween % rRule.interval!!.value == 0
    }

    override fun checkIntervalCount(scheduleStartDateTime: ZonedDateTime, rangeStartDateTime: ZonedDateTime): Boolean {
        val interval = if (rRule.interval != null) rRule.interval!!.value else 1
        if (rRule.count == null) return true
        // Plus one so the schedule's own year counts as the first year.
        val yearsBetween = rangeStartDateTime.year - scheduleStartDateTime.year + 1
        return yearsBetween <= interval * rRule.count!!.value
    }

    override fun occursInRange(
        scheduleStartDateTime: ZonedDateTime,
        scheduleEndDateTime: ZonedDateTime,
        rangeStartDateTime: ZonedDateTime,
        rangeEndDateTime: ZonedDateTime
    ): Boolean {
        // The week day tracker works from the schedule start
        byTracker.value = scheduleStartDateTime
        // The tracker must hold this schedule's start before the by rules run, otherwise it would
        // use the previous call's value.
        return super.occursInRange(scheduleStartDateTime, scheduleEndDateTime, rangeStartDateTime, rangeEndDateTime)
    }
}
