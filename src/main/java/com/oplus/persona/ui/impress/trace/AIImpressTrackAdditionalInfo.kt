/*
 * Carries the extra fields sent as additional_info JSON, under the Gson names "id" and
 * "delete_cnt"; equals compares both nullable fields by value.
 */
package com.oplus.persona.ui.impress.trace

import com.google.gson.annotations.SerializedName

class AIImpressTrackAdditionalInfo(
    @SerializedName("id")
    private val requestId: String? = null,
    @SerializedName("delete_cnt")
    private val deleteCount: Int? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AIImpressTrackAdditionalInfo) return false

        if (this.requestId != other.requestId) return false
        if (this.deleteCount != other.deleteCount) return false

        return true
    }

    /**
     * Computes 31 times the requestId hash plus the deleteCount hash, using 0 for null, so an
     * instance with both fields null hashes to 0.
     */
    override fun hashCode(): Int {
        var result = requestId?.hashCode() ?: 0
        result = 31 * result + (deleteCount?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AIImpressTrackAdditionalInfo(id=$requestId, deleteCnt=$deleteCount)"
    }
}
