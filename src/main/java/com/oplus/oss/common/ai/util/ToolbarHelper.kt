/*
 * Installs the activity's toolbar as its action bar and reports the app bar's height, adjusted by
 * layout type, once the app bar has been laid out. setupToolbar does the wiring and posts
 * adjustMeasuredHeight onto the app bar's message queue. That method passes the final height to
 * the optional MeasuredCallback.
 */
package com.oplus.oss.common.ai.util

import androidx.appcompat.app.AppCompatActivity
import com.garberex.appcompat.toolbar.COUIToolbar
import com.google.android.material.appbar.AppBarLayout
import com.oplus.oss.R
import com.oplus.oss.common.ai.ui.BaseActivity

object ToolbarHelper {
    interface MeasuredCallback {
        fun onMeasured(measuredHeight: Int)
    }

    @JvmStatic
    fun setupToolbarDefault(activity: AppCompatActivity, callback: MeasuredCallback?) {
        // Layout type 0 gets no height adjustment in adjustMeasuredHeight.
        setupToolbar(activity, 0, callback)
    }

    @JvmStatic
    fun setupToolbar(
        activity: AppCompatActivity,
        layoutType: Int,
        callback: MeasuredCallback?
    ) {
        val mToolbar = activity.findViewById<COUIToolbar>(R.id.toolbar)
        val mAppBarLayout = activity.findViewById<AppBarLayout>(R.id.appbar_layout)
        activity.setSupportActionBar(mToolbar)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Posted so that measuredHeight is read after this method returns rather than now, when it
        // may still be 0; by then the status-bar view added below is already in the app bar.
        mAppBarLayout?.post {
            adjustMeasuredHeight(mAppBarLayout, layoutType, activity, callback)
        }

        // Only BaseActivity supplies a status-bar view; it is inserted at index 0, above the
        // toolbar.
        if (activity is BaseActivity) {
            val statementView = activity.getStatusBarView()
            mAppBarLayout?.addView(statementView, 0, statementView.layoutParams)
        }
    }

    private fun adjustMeasuredHeight(
        mAppBarLayout: AppBarLayout,
        layoutType: Int,
        activity: AppCompatActivity,
        callback: MeasuredCallback?
    ) {
        var newHeight = mAppBarLayout.measuredHeight
        // Types 2 and 3 add the list top padding and type 1 adds the category top padding, each
        // minus the toolbar divider height; any other type keeps the measured height. For example,
        // a measured height of 200 px with padding 24 and divider 1 gives 223.
        when (layoutType) {
            2, 3 -> {
                val padding =
                    activity.resources.getDimensionPixelSize(R.dimen.list_to_ex_top_padding)
                val dividerHeight = activity.resources.getDimensionPixelSize(
                    com.support.toolbar.R.dimen.toolbar_divider_height
                )
                newHeight += padding - dividerHeight
            }
            1 -> {
                val padding = activity.resources.getDimensionPixelSize(R.dimen.category_top_padding)
                val dividerHeight = activity.resources.getDimensionPixelSize(
                    com.support.toolbar.R.dimen.toolbar_divider_height
                )
                newHeight += padding - dividerHeight
            }
        }
        callback?.onMeasured(newHeight)

    }
}
