/*
 * Builds a swipeable guide at the top of a settings screen: four pages, each an image over a tip
 * line, with a dot indicator kept in step with the pager. Each bind of the row looks up the pager
 * and indicator in the bound view, and initView then gives the pager a fresh GuidePageAdapter and
 * relays its scroll, state and selection events to the indicator. The callback from the previous
 * bind is unregistered from the pager it was added to before a new one is registered, so repeated
 * binds don't stack listeners. The adapter picks images and their size with the same
 * tablet-then-width rule as SettingTopPreference.
 */
package com.oplus.oss.common.ai.ui.setting

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.garberex.appcompat.indicator.COUIPageIndicator
import com.garberex.appcompat.preference.COUIPreference
import com.oplus.oss.R
import androidx.preference.PreferenceViewHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingTopPreferenceOS16 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.preference.R.attr.preferenceStyle,
    defStyleRes: Int = 0
) : COUIPreference(context, attrs, defStyleAttr, defStyleRes) {

    companion object {
        private const val EXPORT_ITEM_COUNT = 2
        private const val DOMESTIC_ITEM_COUNT = 4
        /**
         * Milliseconds the first page keeps the longest tip after its layout pass before its own
         * tip is put back.
         */
        private const val DELAY_REFRESH_VIEW_TIME = 20L
    }

    /**
     * Assigned in onBindViewHolder before initView reads it; any use before the first bind throws.
     */
    private lateinit var mViewPager: ViewPager2
    private lateinit var mPageIndicator: COUIPageIndicator
    /**
     * The pager the current callback is registered on, kept so the next bind can unregister it
     * even if that bind finds a different pager.
     */
    private var mCallbackPager: ViewPager2? = null
    private var mPageChangeCallback: ViewPager2.OnPageChangeCallback? = null

    class GuidePageAdapter(private val context: Context) :
        RecyclerView.Adapter<GuidePageAdapter.PageViewHolder>() {

        /**
         * Four drawables per size class, indexed by the same position as tips; getItemCount
         * returns the tip count, so this list must be at least as long.
         */
        private val tipImages = if (SettingTopPreference.isTablet()) {
            mutableListOf(
                R.drawable.ask_guide_os16_pad1,
                R.drawable.ask_guide_os16_pad2,
                R.drawable.ask_guide_os16_pad3,
                R.drawable.ask_guide_os16_pad4,
            )
        } else if (context.resources.configuration.screenWidthDp < 600) {
            mutableListOf(
                R.drawable.ask_guide_os16_small1,
                R.drawable.ask_guide_os16_small2,
                R.drawable.ask_guide_os16_small3,
                R.drawable.ask_guide_os16_small4,
            )
        } else {
            mutableListOf(
                R.drawable.ask_guide_os16_large1,
                R.drawable.ask_guide_os16_large2,
                R.drawable.ask_guide_os16_large3,
                R.drawable.ask_guide_os16_large4,
            )
        }
        val tips = mutableListOf(
            context.getString(R.string.search_desc),
            context.getString(R.string.ai_search_guide_tip2),
            context.getString(R.string.ai_search_guide_tip3),
            context.getString(R.string.ai_search_guide_tip4)
        )
        /**
         * Set only when some later tip is strictly longer than the first: lengths 10, 20, 15, 20
         * give the second tip and true, while lengths 30, 20, 20, 10 keep the first tip and false.
         */
        private var longTipFound = false
        private var longestTip = tips[0]

        init {
            for (i in 1 until tips.size) {
                if (longestTip.length < tips[i].length) {
                    longestTip = tips[i]
                    longTipFound = true
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
            val itemView =
                LayoutInflater.from(context).inflate(R.layout.item_top_guide, parent, false)
            val holder = PageViewHolder(itemView)
            // Unchecked cast: the image's parent in item_top_guide must be a LinearLayout.
            val layoutParams = holder.imgTip.layoutParams as LinearLayout.LayoutParams
            val screenWidthDp = context.resources.configuration.screenWidthDp
            // Tablets and wide screens share the large dimensions; only the small branch uses its
            // own size.
            if (SettingTopPreference.isTablet()) {
                layoutParams.height =
                    context.resources.getDimensionPixelSize(R.dimen.ai_ask_guide_height_large_os16)
                layoutParams.width =
                    context.resources.getDimensionPixelSize(R.dimen.ai_ask_guide_width_large_os16)
            } else if (screenWidthDp < 600) {
                layoutParams.height =
                    context.resources.getDimensionPixelSize(R.dimen.ai_ask_guide_height_small_os16)
                layoutParams.width =
                    context.resources.getDimensionPixelSize(R.dimen.ai_ask_guide_width_small_os16)
            } else {
                layoutParams.height =
                    context.resources.getDimensionPixelSize(R.dimen.ai_ask_guide_height_large_os16)
                layoutParams.width =
                    context.resources.getDimensionPixelSize(R.dimen.ai_ask_guide_width_large_os16)
            }
            return holder
        }

        override fun onBindViewHolder(
            holder: PageViewHolder,
            @SuppressLint("RecyclerView") position: Int
        ) {
            holder.imgTip.setImageResource(tipImages[position])
            // The empty-text test limits this to a holder whose text view is still empty; a
            // position 0 holder that already shows text gets its tip set directly.
            if (longTipFound && position == 0 && holder.tvTip.text.toString().isEmpty()) {
                // Lay out the first page with the longest tip, then switch back to its own tip.
                holder.tvTip.text = longestTip
                holder.tvTip.viewTreeObserver.addOnGlobalLayoutListener(object :
                    ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Removed first so the swap back happens once, not on every later layout
                        // pass.
                        holder.tvTip.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        // The delay runs in a new scope not tied to any lifecycle, and the text
                        // write is switched to the main thread because views are changed only
                        // there.
                        CoroutineScope(Dispatchers.IO).launch {
                            delay(DELAY_REFRESH_VIEW_TIME)
                            withContext(Dispatchers.Main) {
                                // position was captured from this bind and is 0 here, given the
                                // condition above.
                                holder.tvTip.text = tips[position]
                            }
                        }
                    }
                })
            } else {
                holder.tvTip.text = tips[position]
            }
        }

        override fun getItemCount(): Int {
            return tips.size
        }

        inner class PageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var imgTip: ImageView
            var tvTip: TextView

            init {
                imgTip = itemView.findViewById(R.id.icon)
                tvTip = itemView.findViewById(R.id.text)
            }
        }

    }

    private fun initView() {
        // Fixed at 4 dots, matching the four tips the adapter shows.
        mPageIndicator.setDotsCount(4)
        mPageIndicator.setOnDotClickListener { position -> mViewPager.setCurrentItem(position) }
        // A new adapter on every bind rebuilds all pages, so a rebind also reruns the longest-tip
        // measure on page 0.
        val adapter = GuidePageAdapter(context)
        mViewPager.setAdapter(adapter)
        // With four pages, a limit of 4 keeps every page around once created.
        mViewPager.offscreenPageLimit = 4
        mPageChangeCallback?.let { mCallbackPager?.unregisterOnPageChangeCallback(it) }
        mCallbackPager = mViewPager
        // The callback is stored through also so the next initView can unregister exactly this
        // instance.
        mViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                mPageIndicator.onPageScrollStateChanged(state)
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                mPageIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                mPageIndicator.onPageSelected(position)
            }
        }.also { mPageChangeCallback = it })
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Hard casts: the bound layout must hold these ids with these types, or binding throws
        // before initView runs.
        mViewPager = holder.findViewById(R.id.ai_viewpager) as ViewPager2
        mPageIndicator = holder.findViewById(R.id.ai_indicator) as COUIPageIndicator
        initView()
    }
}
