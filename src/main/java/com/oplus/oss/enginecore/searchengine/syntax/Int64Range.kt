package com.oplus.oss.enginecore.searchengine.syntax

/**
 * Inclusive range of long values, used with BETWEEN.
 */
data class Int64Range(
    var start: Long,
    var end: Long
) : DslLiteral
