package com.oplus.persona.ui.impress.viewmodel.data

/**
 *   名称 : IndexType
 *   描述 : position of a memory row inside its dimension group (drives the card corners)
 */
enum class IndexType {
    FIRST,
    MIDDLE,
    LAST,
    SINGLE
}
