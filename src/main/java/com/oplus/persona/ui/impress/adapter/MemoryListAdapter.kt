/*
 * Keeps a source list of memory UI rows and derives the display list the RecyclerView reads. With
 * no filterCondition the display list mirrors the source. With a tag filter it keeps only
 * memory-data rows whose ids are in the tag's memories, copies them, marks each one's position in
 * the group and puts a space row in front. View types map to TextViewHolder for dimensions,
 * MemoryViewHolder for memory data and SpaceViewHolder for anything else. setItems and the
 * filterCondition setter both rebuild the display list before notifying.
 */
package com.oplus.persona.ui.impress.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.oplus.persona.aiengine.databinding.ItemImpressMemoryBinding
import com.oplus.persona.aiengine.databinding.ItemImpressMemoryDimensionBinding
import com.oplus.persona.aiengine.databinding.ItemSpaceBinding
import com.oplus.persona.ui.impress.listener.MemoryListListener
import com.oplus.persona.ui.impress.viewholder.MemoryViewHolder
import com.oplus.persona.ui.impress.viewholder.SpaceViewHolder
import com.oplus.persona.ui.impress.viewholder.TextViewHolder
import com.oplus.persona.ui.impress.viewmodel.data.IndexType
import com.oplus.persona.ui.impress.viewmodel.data.MemoryDataUIItem
import com.oplus.persona.ui.impress.viewmodel.data.MemoryDimensionUIItem
import com.oplus.persona.ui.impress.viewmodel.data.MemoryTagItem
import com.oplus.persona.ui.impress.viewmodel.data.MemoryUIItem
import com.oplus.persona.ui.impress.viewmodel.data.MemoryViewType

class MemoryListAdapter(private val memoryListListener: MemoryListListener) :
    RecyclerView.Adapter<MemoryListAdapter.ItemViewHolder>() {
    // 数据列表
    private val sourceItems = arrayListOf<MemoryUIItem>()
    /**
     * Positions, view types and ids are all read from this list, never from sourceItems.
     */
    private val displayItems = arrayListOf<MemoryUIItem>()

    /**
     * Not used to build rows; handed to every MemoryViewHolder so it can show selection state.
     */
    private val memoryItems = arrayListOf<MemoryDataUIItem>()

    var isEditMode: Boolean = false
        set(value) {
            field = value

            notifyDataSetChanged()
        }

    /**
     * Null means unfiltered; setting it rebuilds displayItems from the current sourceItems.
     */
    var filterCondition: MemoryTagItem? = null
        set(value) {
            field = value

            refreshDisplayItems()

            notifyDataSetChanged()
        }

    init {
        setHasStableIds(true)
    }

    /**
     * Returns the live list, so callers see later rebuilds and must not edit it.
     */
    fun getDisplayItems() = displayItems

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        if (holder is MemoryViewHolder) {
            // Memory rows also need the edit flag and the selection list, so they skip the generic
            // bind.
            holder.bindSelection(displayItems[position], isEditMode, memoryItems)
            return
        }

        holder.bind(displayItems[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return when (viewType) {
            MemoryViewType.DIMENSION.type -> {
                TextViewHolder(
                    ItemImpressMemoryDimensionBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    )
                )
            }

            MemoryViewType.MEMORY_DATA.type -> {
                MemoryViewHolder(
                    ItemImpressMemoryBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    ),
                    memoryListListener
                )
            }

            else -> {
                SpaceViewHolder(
                    ItemSpaceBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                )
            }
        }
    }

    fun setItems(list: List<MemoryUIItem>) {
        sourceItems.clear()
        sourceItems.addAll(list)

        refreshDisplayItems()

        notifyDataSetChanged()
    }

    fun setMemoryItems(list: List<MemoryDataUIItem>) {
        memoryItems.clear()
        memoryItems.addAll(list)

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = displayItems.size

    /**
     * Memory rows use their own id, dimension rows the hash of secondCategory, and every other
     * row, such as a space, gets -1.
     */
    override fun getItemId(position: Int): Long {
        val item = displayItems[position]

        if (item is MemoryDataUIItem) {
            return item.id
        } else if (item is MemoryDimensionUIItem) {
            return item.secondCategory.hashCode().toLong()
        }

        return -1L
    }

    override fun getItemViewType(position: Int): Int {
        return displayItems[position].viewType.type
    }

    /**
     * Does not notify by itself; both callers in this class call notifyDataSetChanged right after
     * it.
     */
    fun refreshDisplayItems() {
        displayItems.clear()

        filterCondition?.let { tagItem ->
            // 目标ids
            val targetIds = tagItem.memories ?: listOf()
            // 更新列表
            sourceItems.forEach { uiItem ->
                if (uiItem is MemoryDataUIItem) {
                    // Only memory-data rows can match, so dimension rows are always dropped while
                    // filtering.
                    if (targetIds.contains(uiItem.id)) {
                        // 采用拷贝
                        displayItems.add(uiItem.copy())
                    }
                }
            }

            // Marks each matched row by its place in the group: one match becomes SINGLE, and
            // three matches become FIRST, MIDDLE, LAST. The casts hold because only
            // MemoryDataUIItem copies were added above, and the space row is inserted only after
            // this.
            if (displayItems.isNotEmpty()) {
                val lastIndex = displayItems.size - 1

                if (lastIndex == 0) {
                    (displayItems[0] as MemoryDataUIItem).indexType = IndexType.SINGLE
                } else {
                    (displayItems[0] as MemoryDataUIItem).indexType = IndexType.FIRST
                    (displayItems[lastIndex] as MemoryDataUIItem).indexType = IndexType.LAST

                    // With two matches lastIndex is 1, so this range is empty and only FIRST and
                    // LAST are set.
                    for (i in 1 until lastIndex) {
                        (displayItems[i] as MemoryDataUIItem).indexType = IndexType.MIDDLE
                    }
                }

                // 补偿一个space
                displayItems.add(0, MemoryUIItem(MemoryViewType.SPACE))
            }

            // Skips the unfiltered copy below; when nothing matches the list stays empty, with no
            // space row.
            return
        }

        // Unfiltered rows keep the same objects as sourceItems, including any index types they
        // already carry.
        displayItems.addAll(sourceItems.toList())
    }

    abstract class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // 数据绑定
        abstract fun bind(item: MemoryUIItem)
    }
}
