/*
 * Carries the five identity fields that BaseImpressRequest declares, plus a shouldUpdateSnapshot
 * flag that is true unless the caller passes false. As a data class, its equality and copy cover
 * all six values.
 */
package com.oplus.persona.ability.algorithm.impress.request.query.data

import androidx.annotation.Keep
import com.oplus.persona.ability.algorithm.impress.request.BaseImpressRequest

/**
 * desc: query impress request
 *
 * @param shouldUpdateSnapshot 是否更新snapshot
 */
@Keep
data class QueryImpressRequest(
    override val requestID: String,
    override val userId: String,
    override val userToken: String,
    override val accountDeviceId: String,
    override val appPackage: String,
    val shouldUpdateSnapshot: Boolean = true,
) : BaseImpressRequest() {

    /**
     * The string shows only the five inherited fields, under shortened labels, and leaves out
     * shouldUpdateSnapshot. Two requests that differ only in that flag therefore print the same.
     */
    override fun toString(): String {
        return "QueryImpressRequest(requestID='$requestID', uId='$userId', " +
            "uToken='$userToken', accDeviceId='$accountDeviceId', appPkg='$appPackage')"
    }
}
