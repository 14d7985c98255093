package com.oplus.oss.enginecore.searchengine.utils.rrule

import com.oplus.oss.enginecore.searchengine.utils.rrule.by.ByMatcher

/**
 * One NAME=value part of a repeat rule. BY parts carry the matcher that checks a date against them;
 * a lower priority is checked first.
 */
class RulePart<T> internal constructor(
    val value: T,
    val priority: Int = 0,
    internal val matcher: ByMatcher<*>? = null
)
