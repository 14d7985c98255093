/*
 * Binds the update-tip card. Each bind sets a new white GradientBorderDrawable background, picks
 * the centered text from the item's tip state, and sets the card's opacity to half in edit mode or
 * full otherwise. A click passes the tip state to the listener as a tab index.
 */
package com.oplus.persona.ui.impress.viewholder

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.oplus.persona.aiengine.R
import com.oplus.persona.aiengine.databinding.ItemImpressUpdateTipBinding
import com.oplus.persona.common.ext.dpToPx
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.ui.impress.adapter.CardStatusAdapter
import com.oplus.persona.ui.impress.listener.MemoryListListener
import com.oplus.persona.ui.impress.viewmodel.data.UpdateImpressTipItem
import com.oplus.persona.ui.impress.widget.view.GradientBorderDrawable

class UpdateTipViewHolder(
    private val binding: ItemImpressUpdateTipBinding,
    private val listener: MemoryListListener,
) : CardStatusAdapter.CardViewHolder(binding.root) {

    override fun bind(item: UpdateImpressTipItem, editMode: Boolean) {
        val context = binding.root.context
        binding.root.background  = GradientBorderDrawable(
            binding.root.context.dpToPx(1f),
            binding.root.context.dpToPx(16f),
            Color.WHITE
        )
        bindTipText(context, item.getTipState(), item.newImpressCount)
        binding.root.setOnClickListener {
            // The tip state is read when the click happens, not when bind ran, so the listener
            // gets the item's state at click time.
            val tabIndex = item.getTipState()
            listener.onTabSelected(tabIndex)
        }
        if (editMode) {
            binding.root.alpha = 0.5f
        } else {
            binding.root.alpha = 1f
        }
    }

    fun bindTipText(context: Context, tipState: Int, newImpressCount: Int) {
        when (tipState) {
            0 -> {
                binding.centerText.text = ContextCompat.getString(context, R.string.impression_parse_new_impress)
            }
            1 -> {
                // newImpressCount is passed twice: once to choose the plural form and once as the
                // format argument. For example, 3 selects the form for that count with 3 filled
                // into it.
                binding.centerText.text = context.resources.getQuantityString(
                    R.plurals.impression_update_impress_tip,
                    newImpressCount,
                    newImpressCount
                )
            }
            else -> {
                // Any other tip state only logs, so the centered text keeps whatever a previous
                // bind of this recycled view set.
                PsnLog.i(TAG, "UpdateImpressTipHolder: unknown mode")
            }
        }
    }

    companion object {
        private const val TAG = "UpdateImpressTipHolder"
    }
}
