package com.oplus.oss.enginecore.searchengine.syntax

/**
 * BoolLiteral, Float64Literal and StrListLiteral values are mutable, while Int64Literal and
 * StrLiteral are not.
 */
sealed interface DslLiteral {
    data class BoolLiteral(var value: Boolean) : DslLiteral
    data class Float64Literal(var value: Double) : DslLiteral
    data class Int64Literal(val value: Long) : DslLiteral
    data class StrLiteral(val value: String) : DslLiteral
    data class StrListLiteral(var value: List<String>) : DslLiteral
}
