package com.oplus.oss.common.ai.ui.statement

import android.view.View
import android.widget.CompoundButton
import com.oplus.oss.R
import com.oplus.oss.common.utils.DmpLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 设置视图的可见性的挂起函数
 *
 * @param viewHolder 用于持有需要显示或隐藏的视图的持有者
 */
suspend fun UserStatementDialog.setShortcutViewVisibleSuspend(viewHolder: UserStatementDialog.ContentViewHolder) {
    val visibility = if(WidgetCardUtils.isShowShortcut()) {
        when {
            // Neither shortcut added shows the combined text. Only memory missing shows the memory
            // text. Otherwise the breeno text is shown.
            !WidgetCardUtils.memoryAddShortcut && !WidgetCardUtils.breenoAddShortcut -> {
                viewHolder.tvShortcutInfo?.text = context.getString(R.string.add_desktop_shortcuts_des_all)
            }
            !WidgetCardUtils.memoryAddShortcut -> viewHolder.tvShortcutInfo?.text = context.getString(R.string.add_desktop_shortcuts_des_memory)
            else -> viewHolder.tvShortcutInfo?.text = context.getString(R.string.add_desktop_shortcuts_des_breeno)
        }
        View.VISIBLE
    }else {
        View.GONE
    }

    // The text is chosen on the caller's dispatcher, but visibility is applied on Main. The
    // divider always follows the shortcut layout. The switch takes the flag the check has reset.
    withContext(Dispatchers.Main) {
        findViewById<CompoundButton>(R.id.sw_shortcut)?.isChecked = WidgetCardUtils.addShortcut
        viewHolder.shortcutContentLayout?.visibility = visibility
        viewHolder.dividerBottom?.visibility = visibility
    }
    DmpLog.debug("UserStatementDialog", "isAppIconHide= $visibility")
}
