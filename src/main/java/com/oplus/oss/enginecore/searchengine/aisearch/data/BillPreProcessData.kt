/*
 * Holds the aggregated bill figures sent to the service as JSON through Gson. Omitted income and
 * expense amounts default to 0.0 when built in Kotlin. The goal, bill details, start and end times
 * and calculation results have no defaults and must be supplied.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.data

import com.google.gson.annotations.SerializedName

data class BillPreProcessData(
    @SerializedName("minIncome")
    val minIncome: Double = 0.0,  // 默认值 0

    @SerializedName("maxIncome")
    val maxIncome: Double = 0.0,  // 默认值 0

    @SerializedName("goal")
    val goal: String,

    @SerializedName("minExpense")
    val minExpense: Double = 0.0,  // 默认值 0

    @SerializedName("averageExpense")
    val averageExpense: Double = 0.0,  // 默认值 0

    @SerializedName("averageIncome")
    val averageIncome: Double = 0.0, // 默认值 0

    @SerializedName("totalIncome")
    val totalIncome: Double = 0.0,// 默认值 0

    @SerializedName("billsDetails")
    val billsDetails: List<BillDetail>, // 必传

    @SerializedName("maxExpense")
    val maxExpense: Double = 0.0,// 默认值 0

    @SerializedName("startTime")
    val startTime: List<String> ,

    @SerializedName("endTime")
    val endTime: List<String>,

    @SerializedName("calculateResult")
    val calculateResult: List<CalculateResult> , // 必传

    @SerializedName("totalExpense")
    val totalExpense: Double = 0.0// 默认值 0

);
