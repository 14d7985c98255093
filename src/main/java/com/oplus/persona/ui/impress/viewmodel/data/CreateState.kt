package com.oplus.persona.ui.impress.viewmodel.data

import com.oplus.persona.business.engine.impress.processor.request.RequestType

/**
 *   名称 : CreateState
 *   描述 : create result state with its request type and poll id
 */

data class CreateState(
    val stateCode: Int,
    val data: Any? = null,
    val pollId: String = "",
    val requestType: RequestType = RequestType.NONE
) {

    /**
     * Empty companion; extension functions and properties can be declared on
     * CreateState.Companion.
     */
    companion object
}
