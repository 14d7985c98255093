/*
 * Marks a DIMENSION row for one second category; two rows are equal, and hash alike, whenever
 * secondCategory matches, whatever their count.
 */
package com.oplus.persona.ui.impress.viewmodel.data

/**
 *   名称 : MemoryDimensionUIItem
 */
class MemoryDimensionUIItem(val secondCategory: String, val count: Int) : MemoryUIItem(MemoryViewType.DIMENSION) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Here this refers to other; null or any other class gives false.
        other?.run {
            if (this.javaClass != MemoryDimensionUIItem::class.java) return false
            other as MemoryDimensionUIItem
            return secondCategory == other.secondCategory
        }
        return false
    }

    override fun hashCode(): Int {
        return secondCategory.hashCode()
    }

    override fun toString(): String {
        return secondCategory
    }
}
