package com.oplus.oss.enginecore.searchengine.syntax

/**
 * Bool, Float64 and StrList values are mutable, while Int64 and Str are not.
 */
sealed interface DslLiteral {
    data class Bool(var value: Boolean) : DslLiteral
    data class Float64(var value: Double) : DslLiteral
    data class Int64(val value: Long) : DslLiteral
    data class Str(val value: String) : DslLiteral
    data class StrList(var value: List<String>) : DslLiteral
}
