/*
 * Fills the loading tip from the state's extra count through a plural string resource.
 */
package com.oplus.persona.ui.impress.viewholder

import com.oplus.persona.aiengine.R
import com.oplus.persona.aiengine.databinding.LayoutItemImpressLoadingBinding
import com.oplus.persona.ui.impress.adapter.StateListAdapter
import com.oplus.persona.ui.impress.viewmodel.data.ImpressState

class LoadingTipViewHolder(val binding: LayoutItemImpressLoadingBinding) :
    StateListAdapter.StateViewHolder(binding.rootView) {

    override fun bind(state: ImpressState) {
        (state.extra as? Int)?.let {
            binding.loadingTip.text =
                binding.loadingTip.resources.getQuantityString(
                    R.plurals.impression_loading_tips_with_time,
                    it, it
                )
        }
    }
}
