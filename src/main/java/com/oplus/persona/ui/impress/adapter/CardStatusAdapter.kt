/*
 * Shows at most one update-tip card: setData replaces the held UpdateImpressTipItem, and the count
 * is 1 only while that item reports a tip, otherwise 0. Each created holder is an
 * UpdateTipViewHolder wired to the shared MemoryListListener, and binding passes it the tip plus
 * the current edit-mode flag. Both setData and isEditMode trigger a full rebind.
 */
package com.oplus.persona.ui.impress.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.oplus.persona.aiengine.databinding.ItemImpressUpdateTipBinding
import com.oplus.persona.ui.impress.listener.MemoryListListener
import com.oplus.persona.ui.impress.viewholder.UpdateTipViewHolder
import com.oplus.persona.ui.impress.viewmodel.data.UpdateImpressTipItem

class CardStatusAdapter(private val memoryListListener: MemoryListListener) :
    RecyclerView.Adapter<CardStatusAdapter.CardViewHolder>() {
    // 更新印象的tip
    private var summaryData: UpdateImpressTipItem = UpdateImpressTipItem()

    var isEditMode: Boolean = false
        set(value) {
            field = value

            // Rebinds every row so the holder receives the new flag through bind.
            notifyDataSetChanged()
        }

    init {
        setHasStableIds(true)
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        holder.bind(summaryData, isEditMode)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        return UpdateTipViewHolder(
            ItemImpressUpdateTipBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            ),
            memoryListListener
        )
    }

    /**
     * An item without a tip leaves the list empty, so onBindViewHolder is never reached for it.
     */
    override fun getItemCount(): Int = if (summaryData.hasTip()) 1 else 0

    fun setData(data: UpdateImpressTipItem) {
        this.summaryData = data

        notifyDataSetChanged()
    }

    /**
     * Binding contract for this adapter's holders, given the shared tip item and the current
     * edit-mode flag.
     */
    abstract class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(data: UpdateImpressTipItem, isEditMode: Boolean)
    }
}
