package com.oplus.oss.enginecore.searchengine.utils.rrule

/**
 * FREQ values of a repeat rule that can be matched; LUNAR_YEARLY repeats on the lunar calendar.
 */
enum class FreqType {
    LUNAR_YEARLY,
    YEARLY,
    MONTHLY,
    WEEKLY,
    DAILY
}
