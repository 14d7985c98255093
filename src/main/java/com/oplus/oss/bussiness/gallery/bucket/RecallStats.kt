/*
 * Immutable counters plus a String-to-Int map, each defaulting to zero or empty.
 */
package com.oplus.oss.bussiness.gallery.bucket

data class RecallStats(
    val strategyResults: Map<String, Int> = emptyMap(),
    val totalRecalled: Int = 0,
    val totalExpanded: Int = 0,
    val totalFiltered: Int = 0
)
