/*
 * Makes an activity lay out behind a transparent status bar. When the OS version code is 6 or
 * higher, or is 0, it also chooses light or dark system-bar icons from night mode and the
 * is_status_white resource.
 */
package com.oplus.oss.common.ai.util

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import com.garberex.appcompat.darkmode.COUIDarkModeUtil
import com.garberex.appcompat.version.COUIVersionUtil
import com.oplus.oss.R

internal object StatusBarStyleUtil {
    @JvmStatic
    fun applyStatusBarStyle(mActivity: Activity) {
        val window = mActivity.window
        val decorView = mActivity.window.decorView
        // This assignment replaces any earlier flags, so the value read back below holds only
        // LAYOUT_FULLSCREEN.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        mActivity.window.statusBarColor = Color.TRANSPARENT
        // This holds the systemUiVisibility bits that are edited below and written back at the
        // end.
        var decorFitsSystemWindows = decorView.systemUiVisibility
        val osVersionCode = COUIVersionUtil.getOSVersionCode()
        val android15PlusCode = 6
        val isStatusWhite =
            mActivity.resources.getBoolean(R.bool.is_status_white)
        // For example, code 5 returns here after the fullscreen and transparent setup, while codes
        // 0 and 6 go on to icon styling.
        if (osVersionCode < android15PlusCode && osVersionCode != 0) {
            // 低版本 OS 不做处理
            return
        } else {
            // The transparent statusBarColor set above only takes effect while the window draws
            // the system bar backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            if (COUIDarkModeUtil.isNightMode(mActivity)) {
                // 夜间模式 - 用白色图标
                decorFitsSystemWindows =
                    decorFitsSystemWindows and (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()
            } else {
                // 日间模式
                decorFitsSystemWindows = if (!isStatusWhite) {
                    // 状态栏标签不是白色
                    decorFitsSystemWindows or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    // No light-status flag is added here, so the status bar icons stay white.
                    decorFitsSystemWindows or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                }
            }
            decorView.systemUiVisibility = decorFitsSystemWindows
        }
    }
}
