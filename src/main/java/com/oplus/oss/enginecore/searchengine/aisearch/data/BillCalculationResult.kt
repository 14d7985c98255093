/*
 * Holds the total, average, maximum and minimum of bill amounts, each defaulting to zero.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.data

data class BillCalculationResult(
    val total: Double = 0.0,
    val avg: Double = 0.0,
    val max: Double = 0.0,
    val min: Double = 0.0
)
