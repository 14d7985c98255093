/*
 * Binds a title item's text into the title view of an adapter row.
 */
package com.oplus.persona.ui.impress.viewholder

import com.oplus.persona.aiengine.databinding.ItemUpdateImpressTitleBinding
import com.oplus.persona.ui.impress.adapter.ItemListAdapter
import com.oplus.persona.ui.impress.viewmodel.data.ImpressResultTitleItem
import com.oplus.persona.ui.impress.viewmodel.data.ViewTypeItem

class TipViewHolder(
    val binding: ItemUpdateImpressTitleBinding
) : ItemListAdapter.ItemViewHolder(binding.rootView) {
    override fun bind(data: ViewTypeItem) {
        // Any other ViewTypeItem returns early, so the previously bound title stays on screen.
        val impressResultTitleItem = data as? ImpressResultTitleItem ?: return
        binding.titleText.text = impressResultTitleItem.title
    }
}
