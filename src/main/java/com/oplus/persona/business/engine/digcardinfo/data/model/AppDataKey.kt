package com.oplus.persona.business.engine.digcardinfo.data.model

/**
 * @description 应用数据唯一标识
 */
data class AppDataKey(
    val engineId: String, // 引擎ID
    val itemKey: String // 内容key
)
