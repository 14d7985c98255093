/*
 * Fills a memory-list position with the inflated spacer layout. bind ignores its data, so every
 * spacer looks the same.
 */
package com.oplus.persona.ui.impress.viewholder

import com.oplus.persona.aiengine.databinding.ItemSpaceBinding
import com.oplus.persona.ui.impress.adapter.MemoryListAdapter
import com.oplus.persona.ui.impress.viewmodel.data.MemoryUIItem

class SpaceViewHolder(
    binding: ItemSpaceBinding
) : MemoryListAdapter.ItemViewHolder(binding.root) {

    override fun bind(data: MemoryUIItem) {
        // do nothing
    }
}
