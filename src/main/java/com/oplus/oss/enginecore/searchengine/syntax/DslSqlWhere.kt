/*
 * Pairs a SQL condition fragment with its positional string arguments.
 */
package com.oplus.oss.enginecore.searchengine.syntax

data class DslSqlWhere(
    val sql: String,
    val args: List<String>
)
