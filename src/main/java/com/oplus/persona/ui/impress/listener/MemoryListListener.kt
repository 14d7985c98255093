/*
 * Callbacks the memory list adapters send to their host: edit-mode changes, refresh, tab selection
 * and item or tag clicks.
 */
package com.oplus.persona.ui.impress.listener

import com.oplus.persona.ui.impress.viewmodel.data.MemoryDataUIItem
import com.oplus.persona.ui.impress.viewmodel.data.MemoryTagItem

interface MemoryListListener {
    /**
     * 设置是否是编辑模式
     */
    fun onToggleEditMode(editMode: Boolean)

    /**
     * 刷新列表数据
     */
    fun onRefresh()

    /**
     * tab的点击回调事件
     */
    fun onTabSelected(position: Int)

    /**
     * 点击事件
     */
    fun onItemClick(item: MemoryDataUIItem, isSelected: Boolean)

    /**
     * Tag version of onItemClick, passing the clicked tag and its selection state.
     */
    fun onTagClick(item: MemoryTagItem, isSelected: Boolean)
}
