/*
 * Groups recall rules read from JSON by their SerializedName keys, together with one overall
 * recall limit.
 */
package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

/**
 * Only the bill generalization and time-sort rules may be null, and both default to null.
 */
data class CustomRecallRule(
    @SerializedName("BirthdayRecallRule") val birthdayRecallRule: BirthdayRecallRule,
    @SerializedName("FileTicketRecallRule") val fileTicketRecallRule: FileTicketRecallRule,
    @SerializedName("BillGeneralizationRule") val billGeneralizationRule: BillGeneralizationRule? = null,
    @SerializedName("TimeSortRecallRule") val timeSortRecallRule: TimeSortRecallRule? = null,
    @SerializedName("maxRecallLimit") val maxRecallLimit: Int
)
