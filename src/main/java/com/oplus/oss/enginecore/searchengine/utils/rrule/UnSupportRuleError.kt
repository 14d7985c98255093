package com.oplus.oss.enginecore.searchengine.utils.rrule

/**
 * Thrown for a repeat rule part that the matchers cannot evaluate, such as BYSETPOS.
 */
class UnSupportRuleError(message: String) : RuntimeException(message)
