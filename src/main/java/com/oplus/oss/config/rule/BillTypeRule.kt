/*
 * Lists income and expense patterns; both default to empty lists when left out of a Kotlin
 * constructor call.
 */
package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

data class BillTypeRule(
    @SerializedName("incomePatterns") val incomePatterns: List<String> = emptyList(),
    @SerializedName("expensePatterns") val expensePatterns: List<String> = emptyList()
)
