/*
 * Holds only the five identity fields that BaseImpressRequest declares, with no parameters of its
 * own. As a data class, it compares and hashes by exactly those five values.
 */
package com.oplus.persona.ability.algorithm.impress.request.query.data

import androidx.annotation.Keep
import com.oplus.persona.ability.algorithm.impress.request.BaseImpressRequest

/**
 * desc: query snapshot existed request
 */
@Keep
data class QuerySnapshotExistedRequest(
    override val requestID: String,
    override val userId: String,
    override val userToken: String,
    override val accountDeviceId: String,
    override val appPackage: String,
) : BaseImpressRequest() {

    /**
     * Uses the same shortened labels as QueryImpressRequest's string, so the two outputs differ
     * only in the class-name prefix.
     */
    override fun toString(): String {
        return "QuerySnapshotExistedRequest(requestID='$requestID', uId='$userId', " +
            "uToken='$userToken', accDeviceId='$accountDeviceId', appPkg='$appPackage')"
    }
}
