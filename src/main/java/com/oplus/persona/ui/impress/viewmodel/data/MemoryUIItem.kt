/*
 * Base for memory list rows; toString prints just the view type.
 */
package com.oplus.persona.ui.impress.viewmodel.data

/**
 *   名称 : MemoryUIItem
 */
open class MemoryUIItem(val viewType: MemoryViewType) {
    override fun toString(): String {
        return viewType.toString()
    }
}
