/*
 * Maps the JSON key audit_state to the non-null integer auditState.
 */
package com.oplus.oss.common.ai.data

import com.google.gson.annotations.SerializedName

data class RiskCheck (
    @SerializedName("audit_state")
    val auditState: Int
)
