/*
 * Base for per-date filters; each subclass tests a date against its value.
 */
package com.oplus.oss.enginecore.searchengine.utils.rrule.by

import java.time.ZonedDateTime

internal abstract class ByMatcher<T> {
    var value: T? = null
    abstract fun matches(dateTime: ZonedDateTime): Boolean
}
