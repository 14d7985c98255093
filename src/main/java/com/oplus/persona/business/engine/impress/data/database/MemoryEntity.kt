/*
 * Holds one account's memory record: its text, two category levels with an emoji, an update time
 * and a local status string.
 */
package com.oplus.persona.business.engine.impress.data.database

/**
 * 记忆数据实体类
 */
data class MemoryEntity(
    val id: Int = 0,
    val memoryId: Long,
    val accountId: String,
    val content: String,
    val primaryCategory: String,
    val secondCategory: String,
    val secondCategoryEmoji: String,
    val updateTime: Long,
    val status: String = ""    // 本地状态：NEW新增，PENDING_DELETE待删除，""默认
) {
    companion object {
        const val STATUS_PENDING_DELETE = "PENDING_DELETE"
        const val STATUS_NEW = "NEW"
    }
}
