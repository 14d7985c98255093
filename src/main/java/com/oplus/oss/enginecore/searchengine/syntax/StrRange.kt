/*
 * Pair of start and end strings, usable as a DSL literal; both ends are mutable.
 */
package com.oplus.oss.enginecore.searchengine.syntax

data class StrRange(
    var start: String,
    var end: String
) : DslLiteral
