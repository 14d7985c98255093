package com.oplus.persona.business.engine.digcardinfo.data.model

/**
 * @description 卡片识别任务查询参数
 */
data class DataminingQueryParam(
    val engineId: String,
    val subType: String?,
    val queryKey: String,
    val authority: String?
)
