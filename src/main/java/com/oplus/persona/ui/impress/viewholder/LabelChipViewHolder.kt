/*
 * Shows a list of memory tags as reusable chips inside one chip group and reports chip clicks.
 * bindTags first calls updateChips so that exactly labelList.size chips are visible, then sets
 * each chip's text, item, enabled, checked and deleted-animation state by position. Each created
 * chip sends its clicks to this holder, and onClick reads the item back from the chip's tag before
 * passing it on to the listener.
 */
package com.oplus.persona.ui.impress.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garberex.appcompat.chip.COUIChip
import com.garberex.appcompat.chip.COUIChipGroup
import com.oplus.persona.aiengine.databinding.ItemLabelGroupMLScreenBinding
import com.oplus.persona.aiengine.databinding.ItemLabelMLScreenBinding
import com.oplus.persona.common.ui.ClickThrottle
import com.oplus.persona.ui.impress.adapter.TagListAdapter
import com.oplus.persona.ui.impress.listener.MemoryListListener
import com.oplus.persona.ui.impress.viewmodel.data.MemoryTagItem
import com.oplus.persona.ui.impress.widget.view.MemoryTagChip

class LabelChipViewHolder(
    private val binding: ItemLabelGroupMLScreenBinding,
    private val listener: MemoryListListener
) : TagListAdapter.TagViewHolder(binding.root), View.OnClickListener {

    private val chipGroup: COUIChipGroup = binding.rootAlias

    private var selectedLabel: MemoryTagItem? = null
    private var disabled = false

    override fun bindTags(
        labelList: List<MemoryTagItem>,
        disabled: Boolean,
        selectedLabel: MemoryTagItem?
    ) {
        // 创建或更新标签
        updateChips(labelList)

        // 设置数据
        this.selectedLabel = selectedLabel
        this.disabled = disabled
        chipGroup.alpha = if (disabled) 0.5F else 1F
        for (index in labelList.indices) {
            // Access by index works because updateChips ran first. The cast requires the inflated
            // item root to be a MemoryTagChip, or a ClassCastException is thrown.
            val chip = chipGroup.getChildAt(index) as MemoryTagChip

            chip.setDisplayText(buildLabel(labelList[index]))
            chip.tag = labelList[index]
            chip.isEnabled = !disabled
            // Selection matches on tagContent, not object identity. A null selectedLabel leaves
            // every chip unchecked.
            chip.isChecked = labelList[index].tagContent == selectedLabel?.tagContent
            if (labelList[index].isMemoryDeleted) {
                chip.setAnimatorStatus(true)
            } else {
                chip.setAnimatorStatus(false)
            }
        }
    }

    /**
     * 创建、更新标签
     */
    private fun updateChips(labelList: List<MemoryTagItem>) {
        // Chips are only ever added, never removed. With 5 existing chips and 3 labels, none are
        // created and chips 3 and 4 become GONE. With 2 chips and 3 labels, one chip is added.
        if (labelList.size > chipGroup.childCount) {
            repeat(labelList.size - chipGroup.childCount) {
                chipGroup.addView(createChip(chipGroup))
            }
        }

        for (index in 0 until chipGroup.childCount) {
            if (index < labelList.size) {
                chipGroup.getChildAt(index).visibility = View.VISIBLE
            } else {
                chipGroup.getChildAt(index).visibility = View.GONE
            }
        }
    }

    /**
     * 创建标签
     */
    private fun createChip(root: ViewGroup): COUIChip {
        return ItemLabelMLScreenBinding.inflate(LayoutInflater.from(binding.root.context), root, false).rootAlias.apply {
            setOnClickListener(this@LabelChipViewHolder)
        }
    }

    override fun onClick(v: View) {
        if (!ClickThrottle.isThrottled() && v is COUIChip) {
            val item = v.tag as MemoryTagItem
            listener.onTagClick(item, v.isChecked)
        }
    }

    companion object
}
