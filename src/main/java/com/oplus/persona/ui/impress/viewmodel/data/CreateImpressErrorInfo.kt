package com.oplus.persona.ui.impress.viewmodel.data

import com.oplus.persona.business.engine.impress.processor.request.RequestType

/**
 *   名称 : CreateImpressErrorInfo
 *   描述 : create impression error info
 */

data class CreateImpressErrorInfo(
    val requestType: RequestType,
    val pollId: String,
    val code: Int
)
