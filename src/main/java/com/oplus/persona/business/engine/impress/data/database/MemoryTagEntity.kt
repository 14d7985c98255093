package com.oplus.persona.business.engine.impress.data.database

/**
 * 标签数据实体类
 */
data class MemoryTagEntity(
    val id: Int = 0,
    val accountId: String,
    val tagContent: String,
    val emoji: String,
    val memories: List<Long>
)
