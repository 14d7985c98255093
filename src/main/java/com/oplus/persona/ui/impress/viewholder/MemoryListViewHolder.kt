/*
 * Shows a tip line with an action button in a StateListAdapter row. bind stores the state, and the
 * single click listener set in init reads it to decide whether to act.
 */
package com.oplus.persona.ui.impress.viewholder

import com.oplus.persona.aiengine.R
import com.oplus.persona.aiengine.databinding.ItemImpressTipsBinding
import com.oplus.persona.ui.impress.adapter.StateListAdapter
import com.oplus.persona.ui.impress.listener.MemoryListListener
import com.oplus.persona.ui.impress.trace.AIImpressDataTracker
import com.oplus.persona.ui.impress.viewmodel.data.ImpressState
import com.oplus.persona.ui.impress.viewmodel.data.StateType

class MemoryListViewHolder(
    val binding: ItemImpressTipsBinding,
    private val memoryListListener: MemoryListListener
) : StateListAdapter.StateViewHolder(binding.root) {

    /**
     * This stays null until the first bind, so a click before then does nothing.
     */
    private var state: ImpressState? = null

    init {
        binding.tvAction.setOnClickListener {
            // Only FULL_TIP turns edit mode on and reports the clean click; a click in any other
            // state is ignored.
            if (state?.type == StateType.FULL_TIP) {
                memoryListListener.onToggleEditMode(true)
                AIImpressDataTracker.instance.reportCleanClick()
            }
        }
    }

    override fun bind(state: ImpressState) {
        this.state = state
        when (state.type) {
            StateType.FULL_TIP -> {
                binding.tvTips.setText(R.string.impression_full_tips)
                binding.tvAction.setText(R.string.common_to_clean)
            }
        }
    }
}
