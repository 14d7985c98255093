/*
 * Holds six fixed data-type name strings, exposed as a read-only List.
 */
package com.oplus.persona.ability.dataadapt.dmp.data

/**
 * 数据同步类型常量。
 */
internal object SyncDataTypes {
    val syncTypes: List<String> = mutableListOf(
        "gallery", "note", "noteTodo", "noteAttachment",
        "AIMemory", "AIMemoryCollection"
    )
}
