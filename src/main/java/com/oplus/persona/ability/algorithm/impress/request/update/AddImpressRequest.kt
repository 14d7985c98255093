/*
 * Holds one add-impression request: the fields overridden from BaseImpressRequest plus a memory
 * description, with equality and copy built from these constructor values.
 */
package com.oplus.persona.ability.algorithm.impress.request.update

import androidx.annotation.Keep
import com.oplus.persona.ability.algorithm.impress.request.BaseImpressRequest

@Keep
data class AddImpressRequest(
    override val requestID: String,
    override val userId: String,
    override val userToken: String,
    override val accountDeviceId: String,
    override val appPackage: String,
    val memoryDescription: String
) : BaseImpressRequest() {
    /**
     * Prints only whether memoryDescription has text, so an empty one shows false.
     */
    override fun toString(): String {
        return "AddImpressRequest(requestID='$requestID" +
                ", uId='$userId', uToken='$userToken', accDeviceId='$accountDeviceId'" +
                ", appPkg='$appPackage', memoryDescription is not empty: ${memoryDescription.isNotEmpty()}" +
                ")"
    }
}
