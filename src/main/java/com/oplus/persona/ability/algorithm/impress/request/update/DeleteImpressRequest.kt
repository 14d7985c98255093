/*
 * Holds one delete-impression request: the fields overridden from BaseImpressRequest plus a list
 * of DeleteImpression entries, each an id and content.
 */
package com.oplus.persona.ability.algorithm.impress.request.update

import androidx.annotation.Keep
import com.oplus.persona.ability.algorithm.impress.request.BaseImpressRequest

@Keep
data class DeleteImpressRequest(
    override val requestID: String,
    override val userId: String,
    override val userToken: String,
    override val accountDeviceId: String,
    override val appPackage: String,
    val impressionItems: List<DeleteImpression>
) : BaseImpressRequest() {
    /**
     * Shows only the item count, such as 0 for an empty list, not the items.
     */
    override fun toString(): String {
        return "DeleteImpressRequest(" +
                "requestID='$requestID'" +
                ", uId='$userId', uToken='$userToken', accDeviceId='$accountDeviceId'" +
                ", appPkg='$appPackage', impressionItems size is ${impressionItems.size}" +
                ")"
    }
}
