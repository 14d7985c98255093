package com.oplus.persona.business.engine.digcardinfo.data.model

/**
 * @description 卡片识别任务参数
 */
data class CardDataminingParam(
    val updateParam: List<Map<String, String>?>? = null,
    val queryParam: DataminingQueryParam? = null,
    val availableResources: List<String>? = null,
    val scene: Int? = null
)
