/*
 * Renders one memory entry in a grouped card list and handles its selection. bindSelection stores
 * the item and the selection flag. It spaces out and bolds letter and digit runs in the text, and
 * shows or collapses the checkbox. It also picks the background, divider and margins from the
 * item's place in its group. The click listeners set in init read currentItem and selectable, so
 * they act on whatever bindSelection last stored. The empty bind means nothing is drawn unless
 * bindSelection is called.
 */
package com.oplus.persona.ui.impress.viewholder

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import com.garberex.appcompat.cardlist.COUICardListHelper
import com.garberex.appcompat.cardlist.COUICardListSelectedItemLayout
import com.oplus.persona.aiengine.R
import com.oplus.persona.aiengine.databinding.ItemImpressMemoryBinding
import com.oplus.persona.common.ext.getDimensionSafe
import com.oplus.persona.ui.impress.adapter.MemoryListAdapter
import com.oplus.persona.ui.impress.listener.MemoryListListener
import com.oplus.persona.ui.impress.viewmodel.data.IndexType
import com.oplus.persona.ui.impress.viewmodel.data.MemoryDataUIItem
import com.oplus.persona.ui.impress.viewmodel.data.MemoryUIItem
import java.util.regex.Pattern

class MemoryViewHolder(
    private val binding: ItemImpressMemoryBinding,
    memoryListListener: MemoryListListener
) : MemoryListAdapter.ItemViewHolder(binding.root) {

    /**
     * Pixel margins are read once per holder, and the !! throws during construction if
     * getDimensionSafe returns null. verticalMargin is used on edges facing another item in the
     * group, and endVerticalMargin on the group's outer edges.
     */
    private val verticalMargin: Int =
        itemView.context.getDimensionSafe(R.dimen.impress_memory_margin_vertical)!!

    private val endVerticalMargin: Int =
        itemView.context.getDimensionSafe(R.dimen.impress_memory_margin_end_vertical)!!

    /**
     * This is the item last given to bindSelection; both click listeners do nothing while it is
     * null.
     */
    var currentItem: MemoryDataUIItem? = null

    /**
     * This is true while the list is in selection mode, where a click toggles the item instead of
     * a long click starting selection.
     */
    var selectable = false
    /**
     * Left empty because content is drawn only by bindSelection, which also needs the selection
     * state.
     */
    override fun bind(data: MemoryUIItem) {
        // do nothing
    }

    /**
     * Adds a space between a run of ASCII letters, a run of digits (ASCII or fullwidth) and any
     * other character, without doubling existing whitespace. For example "ab12cd" becomes "ab 12
     * cd". Punctuation next to a letter or digit is spaced as well, so "x,y" becomes "x , y".
     */
    fun spaceTokens(input: String): String {
        if (input.isEmpty()) return input
        val out = StringBuilder()
        var lastKind = 0 // 0=other 1=letter 2=digit
        for (ch in input) {
            val isEn = (ch in 'a'..'z') || (ch in 'A'..'Z')
            val isNum = (ch in '0'..'9') || (ch in '０'..'９')

            val kind = when {
                isEn -> 1
                isNum -> 2
                else -> 0
            }
            // After an other character, only a letter or digit can need a space, and only if the
            // output does not already end in whitespace.
            if (lastKind == 0) {
                if (kind != 0) {
                    if (out.isNotEmpty() && !out.last().isWhitespace()) out.append(' ')
                    out.append(ch)
                } else {
                    out.append(ch)
                }
            } else {
                when (kind) {
                    0 -> {
                        // Leaving a run, whitespace is kept as it is and anything else gets a
                        // separating space.
                        if (!ch.isWhitespace()) out.append(' ')
                        out.append(ch)
                    }
                    lastKind -> {
                        out.append(ch)
                    }
                    else -> {
                        // A letter run meets a digit run, or the reverse.
                        out.append(' ')
                        out.append(ch)
                    }
                }
            }
            lastKind = kind
        }
        return out.toString()
    }

    /**
     * Holders are recycled, so every branch below resets the checkbox alpha, width and state, the
     * divider and the margins. The cast throws if data is not a MemoryDataUIItem.
     */
    fun bindSelection(data: MemoryUIItem, bindSelection: Boolean, selectedItems: List<MemoryDataUIItem>) {
        this.currentItem = data as MemoryDataUIItem
        this.selectable = bindSelection
        binding.tvMemory.text = buildHighlight(currentItem!!.content)
        val layoutParams = binding.checkSelection.layoutParams
        if (bindSelection) {
            binding.checkSelection.alpha = 1f
            // Membership in selectedItems is tested with equals.
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            // 2 = checked, 0 = unchecked
            binding.checkSelection.state =
                if (selectedItems.contains(data)) 2 else 0
        } else {
            // Width 0 together with alpha 0 collapses the checkbox, so the text takes its space
            // outside selection mode.
            binding.checkSelection.alpha = 0f
            layoutParams.width = 0
            binding.checkSelection.state = 0
        }
        // Assigning layoutParams back requests a layout so the width change takes effect; editing
        // the object alone does not.
        binding.checkSelection.layoutParams = layoutParams
        val params = binding.tvMemory.layoutParams as ViewGroup.MarginLayoutParams
        // indexType sets the background style passed to COUICardListHelper (1 to 4), the divider
        // and the margins. A FIRST item gets the outer margin on top, and a LAST item gets it at
        // the bottom with no divider below.
        when (currentItem!!.indexType) {
            IndexType.FIRST -> {
                COUICardListHelper.setItemCardBackground(
                    itemView as COUICardListSelectedItemLayout,
                    1
                )
                binding.dividerLine.visibility = View.VISIBLE
                params.setMargins(
                    params.leftMargin,
                    endVerticalMargin,
                    params.rightMargin,
                    verticalMargin
                )
            }
            IndexType.MIDDLE -> {
                COUICardListHelper.setItemCardBackground(
                    itemView as COUICardListSelectedItemLayout,
                    2
                )
                binding.dividerLine.visibility = View.VISIBLE
                params.setMargins(
                    params.leftMargin,
                    verticalMargin,
                    params.rightMargin,
                    verticalMargin
                )
            }
            IndexType.LAST -> {
                COUICardListHelper.setItemCardBackground(
                    itemView as COUICardListSelectedItemLayout,
                    3
                )
                binding.dividerLine.visibility = View.GONE
                params.setMargins(
                    params.leftMargin,
                    verticalMargin,
                    params.rightMargin,
                    endVerticalMargin
                )
            }
            IndexType.SINGLE -> {
                COUICardListHelper.setItemCardBackground(
                    itemView as COUICardListSelectedItemLayout,
                    4
                )
                binding.dividerLine.visibility = View.GONE
                params.setMargins(
                    params.leftMargin,
                    endVerticalMargin,
                    params.rightMargin,
                    endVerticalMargin
                )
            }
        }
    }

    init {
        itemView.isClickable = false

        itemView.isLongClickable = true
        // Outside selection mode, a long press turns on edit mode and selects this item. It
        // returns true in every case, so the press is consumed.
        itemView.setOnLongClickListener { view: View? ->
            if (!selectable) {
                currentItem?.let {
                    memoryListListener.onToggleEditMode(true)
                    memoryListListener.onItemClick(it, true)
                }
            }
            true
        }

        binding.checkSelection.background = null
        itemView.setOnClickListener { view: View? ->
            if (selectable) {
                currentItem?.let {
                    // Reports the opposite of the box's current state: an unchecked box (0) gives
                    // true and a checked box (2) gives false. The box itself is not changed here.
                    val isChecked = binding.checkSelection.state != 2
                    memoryListListener.onItemClick(it, isChecked)
                }
            }
        }
    }

    /**
     * Bolds every run of letters or digits. The spans are placed on the spaced string, so their
     * indices refer to spaced and not to s.
     */
    fun buildHighlight(s: String): CharSequence {
        val spaced = spaceTokens(s)
        val ss = SpannableString(spaced)
        val m = WORD_PATTERN.matcher(spaced)
        while (m.find()) {
            val start = m.start()
            val end = m.end()
            ss.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return ss
    }

    companion object {
        /**
         * Matches the same characters spaceTokens counts as letters or digits, so each run it
         * separated is bolded on its own.
         */
        private val WORD_PATTERN = Pattern.compile("[a-zA-Z0-9０-９]+")
    }
}
