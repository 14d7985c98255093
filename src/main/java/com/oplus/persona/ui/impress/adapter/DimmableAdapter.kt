/*
 * Shows one header row, or none, whose visibility and opacity are set from outside. setVisible
 * switches the item count between zero and one. setDimmed rebinds the row so that the holder
 * applies the current dim flag as view alpha.
 */
package com.oplus.persona.ui.impress.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.oplus.persona.aiengine.databinding.HeaderImpressDetailTitleBinding

class DimmableAdapter : RecyclerView.Adapter<DimmableAdapter.DimmableViewHolder>() {

    class DimmableViewHolder(private val binding: HeaderImpressDetailTitleBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Dimmed rows are drawn at half opacity (alpha 0.5), and all others are fully opaque.
         */
        fun applyDimming(isDimmed: Boolean) {
            if (isDimmed) {
                binding.root.alpha = 0.5f
            } else {
                binding.root.alpha = 1f
            }
        }
    }

    private var visible = false
    private var dimmed = false

    init {
        setHasStableIds(true)
    }

    override fun onBindViewHolder(holder: DimmableViewHolder, position: Int) {
        holder.applyDimming(dimmed)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DimmableViewHolder {
        val binding = HeaderImpressDetailTitleBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return DimmableViewHolder(binding)
    }

    @Suppress("NotifyDataSetChanged")
    fun setVisible(visible: Boolean) {
        // Notifies only when the value really changes, so repeated calls with the same value cause
        // no rebind.
        if (this.visible != visible) {
            this.visible = visible
            notifyDataSetChanged()
        }
    }

    @Suppress("NotifyDataSetChanged")
    fun setDimmed(dimmed: Boolean) {
        // Unlike setVisible, this always rebinds, even when the flag is unchanged.
        this.dimmed = dimmed
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // The header is either one row or nothing.
        return if (visible) 1 else 0
    }
}
