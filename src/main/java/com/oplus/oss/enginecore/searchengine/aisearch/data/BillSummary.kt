/*
 * Holds aggregate income and expense figures (totals, averages, maxima and minima) as one
 * immutable value; every field defaults to 0.0, so an empty summary needs no arguments.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.data

/**
 * Income and expense are kept in separate fields, so a caller can set one side and leave the other
 * at its 0.0 default.
 */
data class BillSummary(
    val totalIncome: Double = 0.0,
    val totalExpense: Double = 0.0,
    val averageIncome: Double = 0.0,
    val averageExpense: Double = 0.0,
    val maxIncome: Double = 0.0,
    val maxExpense: Double = 0.0,
    val minIncome: Double = 0.0,
    val minExpense: Double = 0.0
)
