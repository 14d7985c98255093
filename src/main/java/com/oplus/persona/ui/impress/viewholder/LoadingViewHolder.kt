/*
 * Lets a full-page empty-page item fill the list's height. A tap on the add-memory label asks the
 * listener to refresh. A layout listener copies the parent's height into the root's minimum
 * height.
 */
package com.oplus.persona.ui.impress.viewholder

import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.oplus.persona.aiengine.databinding.LayoutItemEmptyPageBinding
import com.oplus.persona.ui.impress.adapter.FullPageAdapter
import com.oplus.persona.ui.impress.listener.MemoryListListener

class LoadingViewHolder(
    val binding: LayoutItemEmptyPageBinding,
    private val listener: MemoryListListener,
) : FullPageAdapter.FullPageViewHolder(binding.root) {

    override fun bind() {
        binding.loadingView?.repeatCount = 0
    }

    init {
        binding.addMemoryLabel.setOnClickListener {
            listener.onRefresh()
        }
        binding.root.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val parentHeight = (binding.root.parent as ViewGroup).height
                if (parentHeight > 0) {
                    binding.root.setMinHeight(parentHeight)
                    // The listener is removed only after a positive parent height, so passes that
                    // report zero keep it waiting.
                    binding.root.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        })
    }
}
