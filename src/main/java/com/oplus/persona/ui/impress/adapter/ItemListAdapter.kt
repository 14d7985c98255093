/*
 * Renders a flat list of ViewTypeItem rows, where each item's own viewType chooses between a title
 * row and an item row. setItems replaces the whole list and rebinds every row. The listener passed
 * in goes only to the item-row holders.
 */
package com.oplus.persona.ui.impress.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.oplus.persona.aiengine.databinding.ItemUpdateImpressBinding
import com.oplus.persona.aiengine.databinding.ItemUpdateImpressTitleBinding
import com.oplus.persona.ui.impress.listener.ImpressionActionListener
import com.oplus.persona.ui.impress.viewholder.LikeViewHolder
import com.oplus.persona.ui.impress.viewholder.TipViewHolder
import com.oplus.persona.ui.impress.viewmodel.data.ViewTypeItem

class ItemListAdapter(private val listener: ImpressionActionListener) : RecyclerView.Adapter<ItemListAdapter.ItemViewHolder>() {

    abstract class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: ViewTypeItem)
    }

    private var items = listOf<ViewTypeItem>()

    init {
        setHasStableIds(true)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // Type 0 becomes a TipViewHolder. Any other value becomes a LikeViewHolder, so unknown
        // types render as item rows.
        return if (viewType == VIEW_TYPE_TITLE) {
            TipViewHolder(
                ItemUpdateImpressTitleBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
        } else {
            LikeViewHolder(
                ItemUpdateImpressBinding.inflate(LayoutInflater.from(parent.context), parent, false),
                listener
            )
        }
    }

    fun setItems(items: List<ViewTypeItem>) {
        // Keeps the passed list object itself rather than a copy, so the rows follow that object
        // until the next setItems call.
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        // Ids are positions, so an item that moves gets a different id. This matches the full
        // rebind done in setItems.
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    companion object {
        private const val VIEW_TYPE_TITLE = 0
    }
}
