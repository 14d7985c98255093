package com.oplus.persona.ui.impress.viewmodel.data

/**
 *   名称 : MemoryTagItem
 *   描述 : tagItem
 */

data class MemoryTagItem(
    val id: Int,
    val tagContent: String,
    val emoji: String,
    var memories: MutableList<Long>,
    var isMemoryDeleted: Boolean = false
)
