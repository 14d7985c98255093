/*
 * Lays memory tags out in one to three horizontal rows of reusable label views and reports label
 * clicks. bindTags first calls splitIntoRows, which rebuilds the shared groups list by tag count
 * and balances leftover tags onto the rows with the least text. It then calls bindRows, which adds
 * or hides row layouts and label views until they match groups. After that it sets each label's
 * text, item tag, selection, enablement, end margin and deleted-state progress view, and the
 * padding of each row. Existing views are kept across binds, and any surplus ones are set to GONE.
 */
package com.oplus.persona.ui.impress.viewholder

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.oplus.persona.aiengine.R
import com.oplus.persona.aiengine.databinding.ItemLabelBinding
import com.oplus.persona.aiengine.databinding.ItemLabelGroupBinding
import com.oplus.persona.common.ext.getDimensionSafe
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.ui.common.RoundRectDrawable
import com.oplus.persona.ui.impress.adapter.TagListAdapter
import com.oplus.persona.ui.impress.listener.MemoryListListener
import com.oplus.persona.ui.impress.viewmodel.data.MemoryTagItem

class LabelGroupViewHolder(
    private val binding: ItemLabelGroupBinding,
    private val listener: MemoryListListener
) : TagListAdapter.TagViewHolder(binding.root), View.OnClickListener {

    private val labelGroup = binding.labelGroup
    private val context = binding.root.context

    /**
     * Rebuilt on every bind. The inner lists are mutable because leftover tags are appended to
     * them after the even split.
     */
    private val groups = mutableListOf<MutableList<MemoryTagItem>>()
    private var selectedLabel: MemoryTagItem? = null

    /**
     * The non-null assertions make construction throw if getDimensionSafe yields null. These
     * values are later used as pixel sizes for padding and margins.
     */
    private val verticalPadding =
        context.getDimensionSafe(R.dimen.impress_label_list_padding_vertical)!!

    private val horizontalPadding =
        context.getDimensionSafe(R.dimen.impress_label_list_padding_horizontal)!!

    private val labelMarginEnd = context.getDimensionSafe(R.dimen.impress_label_margin_end)!!

    override fun bindTags(
        labelList: List<MemoryTagItem>,
        disabled: Boolean,
        selectedLabel: MemoryTagItem?
    ) {
        PsnLog.d("LabelGroupsAdapter", "bind")

        // 拆分
        splitIntoRows(labelList)

        // 绑定
        bindRows(groups)

        this.selectedLabel = selectedLabel
        if (disabled) {
            labelGroup.alpha = 0.5f
        } else {
            labelGroup.alpha = 1f
        }

        // By this point bindRows has created a view for every row and column in groups, so the
        // lookups below find a view at each position.
        groups.forEachIndexed { rowIndex, row ->
            (0 until row.size).forEach { colIndex ->
                val tv = getLabelTextView(rowIndex, colIndex)
                val progressView = getProgressView(rowIndex, colIndex)

                val item = row[colIndex]
                tv.text = buildLabel(item)
                tv.tag = item
                // Selection matches on tagContent. A null selectedLabel leaves every label
                // unselected.
                tv.isSelected = item.tagContent == selectedLabel?.tagContent
                tv.isEnabled = !disabled

                val params = getLabelLayout(rowIndex, colIndex)?.layoutParams as? ViewGroup.MarginLayoutParams
                // Only the last label in a row gets a zero end margin. In a row of 3, columns 0
                // and 1 get labelMarginEnd and column 2 gets 0.
                params?.marginEnd = if (colIndex == groups[rowIndex].size - 1) 0 else labelMarginEnd
                // The params are assigned back through the layoutParams setter so the label is
                // laid out again with the new margin.
                params?.let { getLabelLayout(rowIndex, colIndex)?.layoutParams = it }
                PsnLog.d("LabelGroupsAdapter", "isMemoryDeleted:${item.isMemoryDeleted}")
                if (item.isMemoryDeleted) {
                    // INVISIBLE, unlike GONE, keeps the text view's space in the layout while the
                    // progress view plays in its place.
                    tv.visibility = View.INVISIBLE
                    progressView.visibility = View.VISIBLE
                } else {
                    progressView.visibility = View.GONE
                    tv.visibility = View.VISIBLE
                }
            }
            (labelGroup.getChildAt(rowIndex) as LinearLayout).apply {
                // The last row gets no bottom padding, so verticalPadding only separates rows from
                // each other.
                if (rowIndex == groups.size - 1) {
                    setPadding(horizontalPadding, 0, horizontalPadding, 0)
                } else {
                    setPadding(horizontalPadding, 0, horizontalPadding, verticalPadding)
                }
            }
        }
    }

    /**
     * Counts the characters across a row. Splitting uses this count as a rough measure of row
     * width when balancing.
     */
    private fun totalTextLength(list: List<MemoryTagItem>) =
        list.sumOf { it.tagContent.length }

    /**
     * A StateListDrawable uses the first entry whose states match, so the empty catch-all entry
     * must come last. A fresh instance is built for each view so views do not share one drawable's
     * state.
     */
    private fun createLabelBackground(): Drawable {
        val res = StateListDrawable()

        val focused = RoundRectDrawable(context.getColor(R.color.impress_label_bg_selected))
        val normal = RoundRectDrawable(context.getColor(R.color.impress_label_bg_normal))

        res.addState(intArrayOf(android.R.attr.state_selected), focused)
        res.addState(intArrayOf(android.R.attr.state_focused), focused)
        res.addState(intArrayOf(android.R.attr.state_pressed), focused)
        res.addState(intArrayOf(android.R.attr.state_checked), focused)
        res.addState(intArrayOf(), normal)

        return res
    }

    /**
     * 创建标签 view
     */
    private fun createLabelView(parent: ViewGroup): ViewGroup {
        val itemBinding = ItemLabelBinding.inflate(LayoutInflater.from(binding.root.context), parent, false)

        itemBinding.tvLabel.apply {
            isClickable = true
            setOnClickListener(this@LabelGroupViewHolder)
            background = createLabelBackground()
        }

        itemBinding.progressView.apply {
            background = createLabelBackground()
            // Together with the BACKGROUND outline provider, this clips the animation to the
            // outline given by its background drawable.
            clipToOutline = true
            setOutlineProvider(ViewOutlineProvider.BACKGROUND)
        }

        return itemBinding.root
    }

    private fun createRowLayout(): LinearLayout {
        val layout = LinearLayout(binding.root.context)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.layoutParams =
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        return layout
    }

    /**
     * 将标签列表拆分成多个列表，每个列表作为一行，拆分规则如下：
     * 1. 0 -4个标签分布在一行，5 - 8个均匀分布在两行，9以上均匀分布在三行，不足整数行数时将剩余的标签追加到行进行均衡展示，
     * 且如果两行或三行时，每行最后一个标签间距为0
     * 2. 5 - 8个标签均匀分布两行，若为单数，则追加最后一个元素到均衡行中
     * 3. 9个以上标签均匀分布三行，余一个时追加最后一个标签到均衡行中，余两个时追加最后两个标签到各自均衡的行中
     */
    private fun splitIntoRows(list: List<MemoryTagItem>) {
        // Example with 7 tags: fixSize is 3, rows get tags 0–2 and 3–5, and tag 6 goes to
        // whichever row has fewer characters. Example with 11 tags: rows get 0–2, 3–5 and 6–8, and
        // remain is 2. Tags 9 and 10 then go to the two shortest rows, with the longer tag going
        // to the shortest row. An empty list still produces one empty row.
        val labelSize = list.size
        groups.clear()
        if (labelSize <= 4) {
            // 最多四个标签，则只需要一行
            groups.add(list.toMutableList())
        } else if (labelSize in 5..8) {
            // 5 - 8个标签
            // 拆分成两行，如果有多余标签，追加到均衡行上
            val fixSize = labelSize / 2
            val row1 = list.subList(0, fixSize).toMutableList()
            groups.add(row1)
            val row2 = list.subList(fixSize, fixSize * 2).toMutableList()
            groups.add(row2)
            if (labelSize % 2 != 0) {
                // The sorted list is a new outer list that holds the same row objects, so adding
                // to its first row changes the matching row in groups.
                groups.sortRowsByTextLength()[0].add(list.last())
            }
        } else {
            // 大于8个
            // 拆分成三行，如果有多余标签，追加到均衡行上
            val fixSize = labelSize / 3
            val row1 = list.subList(0, fixSize).toMutableList()
            groups.add(row1)
            val row2 = list.subList(fixSize, fixSize * 2).toMutableList()
            groups.add(row2)
            val row3 = list.subList(fixSize * 2, fixSize * 3).toMutableList()
            groups.add(row3)
            val remain = labelSize % 3
            if (remain != 0) {
                val sortedRows = groups.sortRowsByTextLength()
                if (remain == 1) {
                    sortedRows[0].add(list.last())
                } else {
                    // 较长的标签追加到文本最短的行
                    var last1 = list[list.size - 2]
                    var last2 = list.last()
                    // When the two lengths are equal, the swap still happens, so the very last tag
                    // goes to the shortest row.
                    if (last1.tagContent.length <= last2.tagContent.length) {
                        val temp = last1
                        last1 = last2
                        last2 = temp
                    }
                    sortedRows[0].add(last1)
                    sortedRows[1].add(last2)
                }
            }
        }
    }

    /**
     * 按每行文本总长度升序排列的行副本
     */
    private fun List<MutableList<MemoryTagItem>>.sortRowsByTextLength(): List<MutableList<MemoryTagItem>> {
        return toMutableList().apply {
            sortWith { list1, list2 ->
                val g1 = totalTextLength(list1)
                val g2 = totalTextLength(list2)
                // Rows are ordered by ascending text total. sortWith is stable, so when totals are
                // equal the earlier row comes first and receives the leftover tag.
                if (g1 > g2) 1 else if (g1 < g2) -1 else 0
            }
        }
    }

    /**
     * Row layouts and label views are only ever added, never removed. Extra rows and labels are
     * hidden with GONE and shown again on a later bind that needs them. For example, with 2
     * existing rows and 3 needed, one row is added. A new row starts with no children, so the
     * label loop below fills it entirely.
     */
    private fun bindRows(rows: List<MutableList<MemoryTagItem>>) {
        val groupSize = rows.size
        // 创建行
        if (groupSize <= labelGroup.childCount) {
            (0 until labelGroup.childCount).forEach { index ->
                if (index < groupSize) {
                    labelGroup.getChildAt(index).visibility = View.VISIBLE
                } else {
                    labelGroup.getChildAt(index).visibility = View.GONE
                }
            }
        } else {
            (0 until labelGroup.childCount).forEach { index ->
                labelGroup.getChildAt(index).visibility = View.VISIBLE
            }
            (0 until (groupSize - labelGroup.childCount)).forEach { _ ->
                labelGroup.addView(createRowLayout())
            }
        }

        // 创建标签
        (0 until groupSize).forEach {
            // The cast assumes every child of labelGroup is a LinearLayout. That holds because
            // only createRowLayout adds rows here.
            val row = labelGroup.getChildAt(it) as LinearLayout
            val labelList = rows[it]
            // Each row is treated the same way: surplus labels are hidden, and missing ones are
            // inflated through createLabelView, which also attaches the click listener and
            // backgrounds.
            if (labelList.size <= row.childCount) {
                (0 until row.childCount).forEach { childIndex ->
                    if (childIndex < labelList.size) {
                        row.getChildAt(childIndex).visibility = View.VISIBLE
                    } else {
                        row.getChildAt(childIndex).visibility = View.GONE
                    }
                }
            } else {
                (0 until row.childCount).forEach { childIndex ->
                    row.getChildAt(childIndex).visibility = View.VISIBLE
                }
                (0 until labelList.size - row.childCount).forEach { _ ->
                    row.addView(createLabelView(row))
                }
            }
        }
    }

    private fun getProgressView(row: Int, col: Int): LottieAnimationView {
        return (labelGroup.getChildAt(row) as LinearLayout).getChildAt(col)
            .findViewById(R.id.progress_view)
    }

    /**
     * Returns null when the item root is not a ConstraintLayout, and in that case bindTags skips
     * the margin update.
     */
    private fun getLabelLayout(row: Int, col: Int): ConstraintLayout? {
        return (labelGroup.getChildAt(row) as LinearLayout).getChildAt(col) as? ConstraintLayout
    }

    private fun getLabelTextView(row: Int, col: Int): TextView {
        return (labelGroup.getChildAt(row) as LinearLayout).getChildAt(col)
            .findViewById(R.id.tv_label)
    }

    /**
     * 标签点击事件
     */
    override fun onClick(v: View) {
        if (v is TextView) {
            val item = v.tag as MemoryTagItem
            // Selection is not changed here. The listener receives the opposite of the current
            // selected state, and the view shows the new state only when bindTags runs again.
            listener.onTagClick(item, !v.isSelected)
        }
    }

    companion object

}
