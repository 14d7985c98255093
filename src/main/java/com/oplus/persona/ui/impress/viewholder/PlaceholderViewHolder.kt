/*
 * Shows the inflated loading-page layout as a full-page item. bind sets nothing, so the layout
 * appears as inflated.
 */
package com.oplus.persona.ui.impress.viewholder

import com.oplus.persona.aiengine.databinding.ItemLoadingPageBinding
import com.oplus.persona.ui.impress.adapter.FullPageAdapter

class PlaceholderViewHolder(
    val binding: ItemLoadingPageBinding
) : FullPageAdapter.FullPageViewHolder(binding.root) {

    override fun bind() {
        // do nothing
    }
}
