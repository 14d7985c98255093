/*
 * Keeps an ordered set of status rows, with at most one row per StateType, and each row carries
 * optional data for its holder. addState and removeState edit the list, keep it sorted by view
 * type and rebind. The view type then picks either a tip row wired to the listener or a loading
 * row.
 */
package com.oplus.persona.ui.impress.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.oplus.persona.aiengine.databinding.ItemImpressTipsBinding
import com.oplus.persona.aiengine.databinding.LayoutItemImpressLoadingBinding
import com.oplus.persona.ui.impress.listener.MemoryListListener
import com.oplus.persona.ui.impress.viewholder.LoadingTipViewHolder
import com.oplus.persona.ui.impress.viewholder.MemoryListViewHolder
import com.oplus.persona.ui.impress.viewmodel.data.ImpressState
import com.oplus.persona.ui.impress.viewmodel.data.StateType

class StateListAdapter(private val listener: MemoryListListener) : RecyclerView.Adapter<StateListAdapter.StateViewHolder>() {

    abstract class StateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(state: ImpressState)
    }

    private val states = ArrayList<ImpressState>()

    init {
        setHasStableIds(true)
    }

    override fun onBindViewHolder(holder: StateViewHolder, position: Int) {
        holder.bind(states[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StateViewHolder {
        // Only FULL_TIP gets the tip holder, and every other state type renders as the loading
        // row.
        return if (viewType == StateType.FULL_TIP.viewType) {
            MemoryListViewHolder(ItemImpressTipsBinding.inflate(LayoutInflater.from(parent.context), parent, false), listener)
        } else {
            LoadingTipViewHolder(LayoutItemImpressLoadingBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }
    }

    fun addState(stateType: StateType, data: Any? = null) {
        // Adding a type that is already present is ignored, along with its new data. To replace
        // the data, remove the state first.
        val exist = states.any { state -> state.type == stateType }
        if (exist) {
            return
        }
        states.add(ImpressState(stateType, data))
        // The list is sorted on each insert, so row order depends on view type, not on call order.
        // For example, adding a state with view type 2 and then one with view type 1 shows 1 above
        // 2.
        if (states.size > 1) {
            states.sortWith(StateTypeComparator())
        }
        notifyDataSetChanged()
    }

    fun removeState(stateType: StateType) {
        // Notifies only when a matching state was actually removed; removing a type that is not
        // present does nothing.
        if (states.removeIf { state ->
                state.type == stateType
            }) {
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return states.size
    }

    override fun getItemViewType(position: Int): Int {
        return states[position].type.viewType
    }

    override fun getItemId(position: Int): Long {
        // At most one row per StateType, so the type identifies the row.
        return states[position].type.ordinal.toLong()
    }

    /**
     * Kotlin's sortWith is stable, so states that share a view type keep their insertion order.
     */
    class StateTypeComparator : Comparator<ImpressState> {
        override fun compare(o1: ImpressState, o2: ImpressState): Int =
            compareValues(
                // ascending by view type
                o1.type.viewType, o2.type.viewType
            )
    }
}
