/*
 * Shows all memory tags inside one row, and that row's holder lays the tags out, with the layout
 * picked by screen size and text direction. setTags, setCompact and setSelectedTag each change one
 * piece of shared state and then rebind the whole row. bindTags receives the tag list, the mode
 * flag and the selected tag together. Setting tags also reports their exposure, and setting a
 * selection reports a click, both through the data tracker.
 */
package com.oplus.persona.ui.impress.adapter

import android.annotation.SuppressLint
import android.text.SpannableString
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garberex.appcompat.grid.COUIResponsiveUtils
import com.oplus.persona.aiengine.R
import com.oplus.persona.aiengine.databinding.ItemLabelGroupBinding
import com.oplus.persona.aiengine.databinding.ItemLabelGroupMLScreenBinding
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.ui.EmojiPaddingSpan
import com.oplus.persona.ui.impress.listener.MemoryListListener
import com.oplus.persona.ui.impress.trace.AIImpressDataTracker
import com.oplus.persona.ui.impress.viewholder.LabelChipViewHolder
import com.oplus.persona.ui.impress.viewholder.LabelGroupViewHolder
import com.oplus.persona.ui.impress.viewmodel.data.MemoryTagItem

class TagListAdapter(private val listener: MemoryListListener) : RecyclerView.Adapter<TagListAdapter.TagViewHolder>() {

    abstract class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Resolved on first use and kept for the holder, so the dimension lookup runs once per
         * holder.
         */
        private val emojiPaddingLazy = lazy {
            itemView.resources.getDimensionPixelSize(R.dimen.impress_emoji_padding)
        }

        val emojiPadding: Int
            get() = emojiPaddingLazy.value

        protected fun buildLabel(label: MemoryTagItem): CharSequence {
            // The emoji is placed before the content text, and the padding span covers only the
            // emoji's characters. For an emoji two UTF-16 units long and content "Tea", the text
            // has 5 characters and the span covers 0 to 2.
            val spannable = SpannableString(label.emoji + label.tagContent)
            spannable.setSpan(
                EmojiPaddingSpan(0, emojiPadding), 0, label.emoji.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            return spannable
        }

        abstract fun bindTags(tags: List<MemoryTagItem>, compatMode: Boolean, selectedTag: MemoryTagItem?)
    }

    private val tags = ArrayList<MemoryTagItem>()

    /**
     * Measured once, from the application context's display width, on first use. Later width
     * changes do not change which holder this adapter creates.
     */
    private val smallScreenDeviceLazy = lazy {
        val appContext = AppContextHolder.instance.appContext
        COUIResponsiveUtils.isSmallScreen(
            appContext, appContext.resources.displayMetrics.widthPixels
        )
    }

    val smallScreenDevice: Boolean
        get() = smallScreenDeviceLazy.value

    private var compatModeEnabled = false

    private var currentSelectedTag: MemoryTagItem? = null

    init {
        setHasStableIds(true)
    }

    override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
        holder.bindTags(tags, compatModeEnabled, currentSelectedTag)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
        // Small screens with a left-to-right layout get the group holder. Right-to-left layouts
        // and larger screens get the chip holder.
        return if (smallScreenDevice && parent.layoutDirection != View.LAYOUT_DIRECTION_RTL) {
            LabelGroupViewHolder(ItemLabelGroupBinding.inflate(LayoutInflater.from(parent.context), parent, false), listener)
        } else {
            LabelChipViewHolder(
                ItemLabelGroupMLScreenBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                ), listener
            )
        }
    }

    fun reportTagsExposure() {
        if (tags.isNotEmpty()) {
            // Positions are the list indices, so three tags are reported as their ids in order
            // with positions 0, 1 and 2. Nothing is reported for an empty list.
            AIImpressDataTracker.instance.reportLabelCardExposure(tags.map { it.id }, tags.indices.toList())
        }
    }

    fun reportTagSelected(selectedItem: MemoryTagItem?) {
        if (selectedItem != null) {
            // indexOf compares with equals and returns -1 when the tag is not in the current list,
            // and that -1 is reported unchanged. A null selection reports nothing.
            val index = tags.indexOf(selectedItem)
            AIImpressDataTracker.instance.reportLabelClick(selectedItem.id, index)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setTags(newTags: List<MemoryTagItem>) {
        // The tags are copied into the adapter's own list, so later changes to the caller's list
        // do not reach the row.
        tags.clear()
        tags.addAll(newTags)
        notifyDataSetChanged()
        // Exposure is reported after every setTags call, even when the same tags are set again.
        reportTagsExposure()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setCompact(compact: Boolean) {
        compatModeEnabled = compact
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setSelectedTag(tag: MemoryTagItem?) {
        currentSelectedTag = tag
        // The click is reported before the rebind on every call, even when the same tag is
        // selected again.
        reportTagSelected(tag)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // All tags share one row, so the count is one whenever any tag exists.
        return if (tags.isNotEmpty()) {
            1
        } else {
            0
        }
    }
}
