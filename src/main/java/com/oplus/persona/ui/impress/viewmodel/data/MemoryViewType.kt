package com.oplus.persona.ui.impress.viewmodel.data

/**
 *   名称 : MemoryViewType
 *   描述 : row kinds of the memory list; type is the adapter view type
 */
enum class MemoryViewType(val type: Int) {
    SPACE(0),
    DIMENSION(1),
    MEMORY_DATA(2)
}
