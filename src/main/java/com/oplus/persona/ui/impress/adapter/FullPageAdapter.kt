/*
 * Shows one full-page placeholder only while the accompanying list has no items, and picks between
 * a loading page and an empty page. setLoading and setCount each store their own input, recompute
 * pageType from both values and then rebind. Because of this, the two calls can come in any order.
 */
package com.oplus.persona.ui.impress.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.oplus.persona.aiengine.databinding.ItemLoadingPageBinding
import com.oplus.persona.aiengine.databinding.LayoutItemEmptyPageBinding
import com.oplus.persona.ui.impress.listener.MemoryListListener
import com.oplus.persona.ui.impress.viewholder.LoadingViewHolder
import com.oplus.persona.ui.impress.viewholder.PlaceholderViewHolder
import com.oplus.persona.ui.impress.viewmodel.data.FullPageType

class FullPageAdapter(private val listener: MemoryListListener) : RecyclerView.Adapter<FullPageAdapter.FullPageViewHolder>() {

    abstract class FullPageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind()
    }

    init {
        setHasStableIds(true)
    }

    override fun onBindViewHolder(holder: FullPageViewHolder, position: Int) {
        holder.bind()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FullPageViewHolder {
        // The LOADING view type inflates the loading-page layout. Every other type inflates the
        // empty-page layout, and only that holder receives the listener.
        return if (viewType == FullPageType.LOADING.viewType) {
            PlaceholderViewHolder(
                ItemLoadingPageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
        } else {
            LoadingViewHolder(
                LayoutItemEmptyPageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            , listener)
        }
    }

    /**
     * Null means no page row is shown.
     */
    private var pageType: FullPageType? = null
    private var count = 0

    private var loading: Boolean = false

    private fun updatePageType() {
        // A positive count takes priority over loading. Count 3 with loading true gives null and
        // no row. Count 0 with loading true gives LOADING. Count 0 with loading false gives EMPTY.
        // A negative count is treated the same as zero.
        pageType = if (count > 0) {
            null
        } else if (loading) {
            FullPageType.LOADING
        } else {
            FullPageType.EMPTY
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setLoading(loading: Boolean) {
        this.loading = loading
        updatePageType()
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setCount(count: Int) {
        this.count = count
        updatePageType()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        if (pageType != null) {
            return 1
        }
        return 0
    }

    override fun getItemViewType(position: Int): Int {
        // While pageType is null the item count is zero, so the EMPTY fallback matters only if
        // this is called directly.
        return (pageType ?: FullPageType.EMPTY).viewType
    }

}
