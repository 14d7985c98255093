package com.oplus.oss.common.ai.ui.statement

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.oplus.oss.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Full-page statement (CTA) dialog: logo, app name, title, statement and protocol text, the
 * "add shortcut" and "auto update over WLAN" switches (they set [WidgetCardUtils.addShortcut]
 * and [WidgetCardUtils.autoUpdatePlugin]), an agree button and an exit text.
 */
class UserStatementDialog(context: Context) : Dialog(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar) {

    interface OnButtonClickListener {
        fun onBottomButtonClick()
        fun onCancel()
        fun onExitButtonClick()
    }

    class ContentViewHolder(
        val tvShortcutInfo: TextView?,
        val shortcutContentLayout: View?,
        val dividerBottom: View?
    )

    private var logo: Drawable? = null
    private var appName: CharSequence? = null
    private var titleRes = 0
    private var bottomButtonText: CharSequence? = null
    private var exitButtonText: CharSequence? = null
    private var statement: CharSequence? = null
    private var protocolText: CharSequence? = null
    private var listener: OnButtonClickListener? = null

    fun setLogoDrawable(drawable: Drawable?) { logo = drawable }
    fun setAppName(name: CharSequence?) { appName = name }
    fun setTitleText(resId: Int) { titleRes = resId }
    fun setBottomButtonText(text: CharSequence?) { bottomButtonText = text }
    fun setExitButtonText(text: CharSequence?) { exitButtonText = text }
    fun setStatement(text: CharSequence?) { statement = text }
    fun setProtocolText(text: CharSequence?) { protocolText = text }
    fun setOnButtonClickListener(l: OnButtonClickListener?) { listener = l }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_component_full_page_statement_with_protocol)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        findViewById<ImageView>(R.id.iv_logo)?.setImageDrawable(logo)
        findViewById<TextView>(R.id.tv_logo_name)?.text = appName
        if (titleRes != 0) {
            findViewById<TextView>(R.id.tv_logo_sub_title)?.setText(titleRes)
        }
        findViewById<TextView>(R.id.txt_statement)?.text = statement
        findViewById<TextView>(R.id.statement_protocol)?.text = protocolText
        findViewById<Button>(R.id.btn_confirm)?.apply {
            text = bottomButtonText
            setOnClickListener { listener?.onBottomButtonClick() }
        }
        findViewById<TextView>(R.id.txt_exit)?.apply {
            text = exitButtonText
            setOnClickListener { listener?.onExitButtonClick() }
        }
        setOnCancelListener { listener?.onCancel() }
        findViewById<CompoundButton>(R.id.sw_shortcut)?.apply {
            isChecked = WidgetCardUtils.addShortcut
            setOnCheckedChangeListener { _, checked -> WidgetCardUtils.addShortcut = checked }
        }
        findViewById<CompoundButton>(R.id.sw_column)?.apply {
            isChecked = WidgetCardUtils.autoUpdatePlugin
            setOnCheckedChangeListener { _, checked -> WidgetCardUtils.autoUpdatePlugin = checked }
        }
        val holder = ContentViewHolder(
            findViewById(R.id.tv_shortcut_info),
            findViewById(R.id.shortcut_layout),
            findViewById(R.id.divider_bottom)
        )
        CoroutineScope(Dispatchers.IO).launch { setShortcutViewVisibleSuspend(holder) }
    }
}
