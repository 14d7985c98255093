package com.oplus.oss.enginecore.searchengine.syntax

/**
 * Inclusive range of double values, used with BETWEEN.
 */
data class Float64Range(
    var start: Double,
    var end: Double
) : DslLiteral
