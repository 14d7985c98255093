/*
 * Base activity that applies the theme overlay, lays the window out edge to edge, and follows
 * screen-state changes. It keeps the previous and current screen flags and calls
 * onScreenStatusChanged once at creation and again on each configuration change, so subclasses can
 * react in one place. It also builds a status-bar-sized spacer view, and on wide screens it
 * centers content on a grid by setting the side margins of a view inside a CoordinatorLayout.
 */
package com.oplus.oss.common.ai.ui

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.garberex.appcompat.theme.COUIThemeOverlay
import com.oplus.oss.R
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.util.ScreenStateUtil
import com.oplus.oss.util.StatusBarUtils

open class BaseActivity : AppCompatActivity() {
    private var mBaseToolbar: Toolbar? = null
    private var mScreenStatus = 0
    /**
     * -1 marks "no previous state" for the first notification from onCreate.
     */
    private var mLastScreenStatus = 0

    private var mToolbarPaddingTop = 0

    companion object {
        private const val CONTENT_GRID_COUNT = 6
        private const val CONTENT_SPACE_COUNT = 5
        private const val LARGE_SCREEN_WIDTH = 600
        private const val MAX_GRID_COUNT = CONTENT_GRID_COUNT + 2
        private const val MAX_SPACE_COUNT = CONTENT_SPACE_COUNT + 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        COUIThemeOverlay.getInstance().applyThemeOverlays(this)
        // Cached so the portrait branch can restore the toolbar's top padding after landscape has
        // set it to zero.
        mToolbarPaddingTop = resources.getDimensionPixelOffset(com.support.toolbar.R.dimen.toolbar_top_padding)
        mLastScreenStatus = -1
        // Flags are read before the first notification, so subclasses see a real current state
        // from the start.
        mScreenStatus = ScreenStateUtil.collectScreenFlags(this)
        onScreenStatusChanged(mLastScreenStatus, mScreenStatus)
        adaptEdgeToEdge()
    }

    private fun adaptEdgeToEdge() {
        window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        window.decorView.setOnApplyWindowInsetsListener { decorView, insets ->
            val navbarInsets = insets.getInsets(WindowInsets.Type.navigationBars())
            window.decorView.setPadding(0, 0, 0, navbarInsets.bottom)
            insets
        }
    }

    open fun onScreenStatusChanged(
        lastScreenStatus: Int,
        currentScreenStatus: Int
    ): Boolean {
        // Reads the field rather than the parameter; both hold the same value at each call site in
        // this class.
        val isPortrait = ScreenStateUtil.toDisplayMode(
            mScreenStatus
        ) != 0
        DmpLog.debug("TestScreen", "BaseActivity onScreenStatusChanged isPortrait:$isPortrait")
        if (isPortrait) {
            if (mBaseToolbar != null) {
                mBaseToolbar!!.setPadding(
                    mBaseToolbar!!.paddingStart,
                    mToolbarPaddingTop,
                    mBaseToolbar!!.paddingEnd,
                    mBaseToolbar!!.paddingBottom
                )
            }
        } else {
            if (mBaseToolbar != null) {
                // Outside the portrait mode the toolbar loses its top padding and keeps its other
                // padding.
                mBaseToolbar!!.setPadding(
                    mBaseToolbar!!.paddingStart, 0, mBaseToolbar!!.paddingEnd,
                    mBaseToolbar!!.paddingBottom
                )
            }
        }
        // Always false here; overrides may return their own value.
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The old current state becomes the previous state before the flags are read again, so the
        // override receives the real transition.
        mLastScreenStatus = mScreenStatus
        mScreenStatus = ScreenStateUtil.collectScreenFlags(this)
        onScreenStatusChanged(mLastScreenStatus, mScreenStatus)
    }

    /**
     * Creates a full-width, status-bar-high ImageView that is not attached to any layout; FIT_XY
     * stretches any drawable to fill it.
     */
    fun getStatusBarView(): View {
        val context: Context = getBaseContext()
        val statusBarHeight = StatusBarUtils.getStatusBarHeight(context)
        val statusBar = ImageView(getBaseContext())
        statusBar.scaleType = ImageView.ScaleType.FIT_XY
        statusBar.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                statusBarHeight
            )
        )
        return statusBar
    }

    // 大屏时按栅格计算内容的左右边距
    fun setContentWidth(root: View) {
        val contentMarginLeft: Int

        val screenWidth = resources.displayMetrics.widthPixels
        val widthDp = (screenWidth / resources.displayMetrics.density)
        // The root view must already have CoordinatorLayout layout params, or this cast throws.
        val lp = root.layoutParams as CoordinatorLayout.LayoutParams
        if (widthDp >= LARGE_SCREEN_WIDTH) {
            contentMarginLeft =
                (screenWidth - resources.getDimensionPixelSize(R.dimen.content_margin_left) * 2)
            // The width left after removing both side margins is split into 8 grid columns and 7
            // gutters; integer division drops any remainder.
            val gridWidth =
                (contentMarginLeft - resources.getDimensionPixelSize(R.dimen.gutter) * MAX_SPACE_COUNT) / MAX_GRID_COUNT
            // The content spans 6 columns and 5 gutters, centred, then pulled out by the item side
            // padding. Say the width is 1200px, the side margin 24, the gutter 16 and the padding
            // 16: gridWidth = (1152 - 112) / 8 = 130, content = 780 + 80 = 860, and leftMargin =
            // (1200 - 860) / 2 - 16 = 154.
            lp.leftMargin =
                (screenWidth - (gridWidth * CONTENT_GRID_COUNT + resources.getDimensionPixelSize(R.dimen.gutter) * CONTENT_SPACE_COUNT)) / 2 - resources.getDimensionPixelSize(
                    R.dimen.preference_fragment_item_padding_side
                )
            lp.rightMargin = lp.leftMargin

        } else {
            // Below 600dp the content fills the width with no side margins.
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.leftMargin = 0
            lp.rightMargin = 0
        }
    }
}
