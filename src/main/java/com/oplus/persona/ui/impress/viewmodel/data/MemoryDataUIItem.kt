/*
 * Holds one memory entry as a MEMORY_DATA list row, with hand-written equality on id, content and
 * indexType and a hash over id and content alone, so equal rows hash alike.
 */
package com.oplus.persona.ui.impress.viewmodel.data

/**
 *   名称 : MemoryDataUIItem
 */
data class MemoryDataUIItem(
    val id: Long,
    val content: String,
    var indexType: IndexType,
    var status: String,
    val group:String
) : MemoryUIItem(MemoryViewType.MEMORY_DATA) {
    // status and group take no part in equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Within run, this is other, so only an exact MemoryDataUIItem passes.
        other?.run {
            if (this.javaClass != MemoryDataUIItem::class.java) return false
            other as MemoryDataUIItem
            return indexType == other.indexType && id == other.id && content == other.content
        }
        return false
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + content.hashCode()
        return result
    }

    override fun toString(): String {
        return "$content + $indexType"
    }
}
