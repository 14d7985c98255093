/*
 * Describes an update: optional impress data, an integer mode, and target keys, empty by default.
 */
package com.oplus.persona.business.engine.impress.data.behavior

import com.oplus.persona.business.engine.impress.data.model.UpdateImpressData

data class UpdateBehavior(
    val updateData: UpdateImpressData?,
    val updateMode: Int,
    val updateKeys: List<String> = mutableListOf(),
) {
    companion object
}
