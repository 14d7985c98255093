/*
 * Shows a category header in the memory list with the item's secondCategory. init turns off
 * clickable and long-clickable. bind casts its data and throws a ClassCastException for any type
 * other than MemoryDimensionUIItem.
 */
package com.oplus.persona.ui.impress.viewholder

import com.oplus.persona.aiengine.databinding.ItemImpressMemoryDimensionBinding
import com.oplus.persona.ui.impress.adapter.MemoryListAdapter
import com.oplus.persona.ui.impress.viewmodel.data.MemoryDimensionUIItem
import com.oplus.persona.ui.impress.viewmodel.data.MemoryUIItem

class TextViewHolder(
    private val binding: ItemImpressMemoryDimensionBinding
) : MemoryListAdapter.ItemViewHolder(binding.root) {

    init {
        itemView.isClickable = false
        itemView.isLongClickable = false
    }

    override fun bind(data: MemoryUIItem) {
        binding.tvDimension.text = (data as MemoryDimensionUIItem).secondCategory
    }
}
