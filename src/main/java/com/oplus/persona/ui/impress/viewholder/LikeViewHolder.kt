/*
 * Shows one ImpressResultContentItem as text with a like button and a delete button. It picks the
 * like icon from isLike and forwards taps, with the item's id, to the ImpressionActionListener.
 */
package com.oplus.persona.ui.impress.viewholder

import com.oplus.persona.aiengine.R
import com.oplus.persona.aiengine.databinding.ItemUpdateImpressBinding
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.ui.impress.adapter.ItemListAdapter
import com.oplus.persona.ui.impress.listener.ImpressionActionListener
import com.oplus.persona.ui.impress.viewmodel.data.ImpressResultContentItem
import com.oplus.persona.ui.impress.viewmodel.data.ViewTypeItem

class LikeViewHolder(
    val binding: ItemUpdateImpressBinding,
    private val listener: ImpressionActionListener
) : ItemListAdapter.ItemViewHolder(binding.rootView) {

    override fun bind(data: ViewTypeItem) {
        // Any other item type returns before the views are touched, which leaves the earlier text,
        // icon and listeners in place.
        val impressResultContentItem = data as? ImpressResultContentItem ?: return
        binding.contentText.text = impressResultContentItem.content
        if (impressResultContentItem.isLike) {
            binding.likeButton.setImageResource(R.drawable.icon_like_select)
        } else {
            binding.likeButton.setImageResource(R.drawable.icon_like_default)
        }
        PsnLog.d("UpdateImpressItemDataHolder", "isLike:${impressResultContentItem.isLike}")
        // The listeners are replaced on each bind, so a reused holder reports the id of the item
        // it now shows.
        binding.likeButton.setOnClickListener {
            listener.onItemLike(impressResultContentItem.id)
        }
        binding.deleteButton.setOnClickListener {
            listener.onItemDelete(impressResultContentItem.id)
        }
    }
}
