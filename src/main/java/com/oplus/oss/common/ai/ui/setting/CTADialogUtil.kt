/*
 * Builds and shows the consent dialog for the assistant and records the user's choice in
 * SuperBrennoSettingData. showStatementDialog fills a UserStatementDialog with a device-specific
 * statement and a protocol line whose two names are clickable spans. On the agree and disagree
 * buttons, the local agree or disagree method first writes the settings and dismisses the dialog,
 * then the caller's listener is told. Tapping a span sets the shared showStatementActivity flag
 * and opens the matching page through AiAskStatementManager.startStatementActivity. Every
 * showStatementDialog call clears that flag, so it reflects only link taps made since the last
 * dialog was shown.
 */
package com.oplus.oss.common.ai.ui.setting

import android.content.Context
import android.content.DialogInterface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import com.android.internal.telephony.OplusFeatureHelper
import com.oplus.oss.R
import com.oplus.oss.common.ai.ui.statement.StatementClickableSpan
import com.oplus.oss.common.ai.ui.statement.UserStatementDialog
import com.oplus.oss.common.ai.ui.statement.WidgetCardUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.aisearch.SuperBrennoSettingData

object CTADialogUtil {
    /**
     * Public mutable state shared by every caller: onClickSpan sets it to true and
     * showStatementDialog clears it.
     */
    var showStatementActivity = false

    /**
     * Callbacks for the caller. onDismiss is wired to both the dialog's onCancel and its dismiss
     * listener, so it may be delivered more than once for one dialog.
     */
    interface OnDialogClickListener {
        /**
         * 同意按钮点击事件处理
         */
        fun onAgreeButtonClick()

        /**
         * 不同意按钮点击事件处理
         */
        fun onDisagreeButtonClick()

        /**
         * dismiss监听
         */
        fun onDismiss()
    }

    private const val TAG = "CTADialogUtil"

    @JvmStatic
    fun showStatementDialog(context: Context, clickListener: OnDialogClickListener) {
        // Cleared here so a link tap from an earlier dialog does not carry over.
        showStatementActivity = false
        // 建立dialog实例
        UserStatementDialog(context).apply {
            // 设置标题
            setLogoDrawable(context.getDrawable(R.drawable.icon_breeno))
            setAppName(context.getString(R.string.super_breeno))
            setTitleText(R.string.super_breeno_welcome)
            // 按钮文本修改
            setBottomButtonText(context.getString(R.string.guide_page_agreement_guide_agree))
            setExitButtonText(context.getString(R.string.privacy_note_search_permission_disagree))
            // 显示声明文案
            setStatement(getStatement(context))
            setProtocolText(getProtocol(context))
            // 按钮点击监听
            setOnButtonClickListener(object : UserStatementDialog.OnButtonClickListener {
                override fun onBottomButtonClick() {
                    // 同意按钮点击事件
                    agree(this@apply)
                    clickListener.onAgreeButtonClick()
                }

                override fun onCancel() {
                    clickListener.onDismiss()
                }

                override fun onExitButtonClick() {
                    // 不同意按钮点击事件
                    disagree(this@apply)
                    clickListener.onDisagreeButtonClick()
                }
            })

            setOnDismissListener {
                clickListener.onDismiss()
            }

            show()
            // 可点击span初始化
            val tvStatement = findViewById<TextView>(R.id.txt_statement)
            // Without LinkMovementMethod the ClickableSpans in these views would not react to
            // taps. Both views are looked up after show(), and a missing view is simply skipped.
            tvStatement?.let {
                it.movementMethod = LinkMovementMethod.getInstance()
            }
            val tvProtocol = findViewById<TextView>(R.id.statement_protocol)
            tvProtocol?.let {
                it.movementMethod = LinkMovementMethod.getInstance()
            }
        }
    }

    /**
     * 同意按钮点击时执行的方法
     * @param dialog 弹窗实例
     */
    @JvmStatic
    private fun agree(dialog: DialogInterface) {
        DmpLog.debug(TAG, "agree")
        // 改变状态，记录同意免责声明
        SuperBrennoSettingData.setAiAskEnable(true)
        SuperBrennoSettingData.setSuperBreenoSwitch(true)
        SuperBrennoSettingData.setWlanAutoUpdate(WidgetCardUtils.autoUpdatePlugin)

        WidgetCardUtils.addShortcut()

        dialog.dismiss()
    }

    /**
     * 不同意按钮点击时执行的方法
     * @param dialog 弹窗实例
     */
    @JvmStatic
    private fun disagree(dialog: DialogInterface) {
        DmpLog.debug(TAG, "disagree")
        // 改变状态，记录不同意免责声明
        SuperBrennoSettingData.setSuperBreenoSwitch(false)
        // Disagreeing turns the switch off and stores 1 as the CTA protocol value, leaving the AI
        // ask setting as it was.
        SuperBrennoSettingData.setAgreeCTAProtocol(1)

        dialog.dismiss()
    }

    /**
     * 获取隐私政策文案
     */
    @JvmStatic
    private fun getProtocol(context: Context): SpannableStringBuilder {
        val userProtocol = context.getString(R.string.user_protocol)
        val privacyPolicy = context.getString(R.string.ai_xiaobu_privacy_notice_simple)
        // The array order decides which page a span opens: index 0 is the privacy policy and index
        // 1 the user protocol, as mapped in onClickSpan.
        val protocolList = arrayOf(privacyPolicy, userProtocol)
        val protocolText = context.getString(R.string.super_breeno_statement_detail, privacyPolicy, userProtocol)
        val styledText = SpannableStringBuilder(protocolText)
        protocolList.forEachIndexed { index, str ->
            val keywordStart = protocolText.indexOf(str)
            val keywordEnd = keywordStart + str.length
            styledText.setSpan(object : StatementClickableSpan(context) {
                override fun onClick(widget: View) {
                    // 传入index打开对应页面
                    onClickSpan(index, context)
                }
            }, keywordStart, keywordEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return styledText
    }

    /**
     * 获取免责声明文案
     */
    @JvmStatic
    private fun getStatement(context: Context): String {
        // The tablet statement is chosen when the device reports the tablet hardware feature, and
        // the phone text otherwise.
        return if (OplusFeatureHelper.getInstance().hasFeature("oplus.hardware.type.tablet")) {
            context.getString(R.string.super_breeno_statement_tablet)
        } else {
            context.getString(R.string.super_breeno_statement_phone)
        }
    }

    /**
     * 可点击文字点击事件
     */
    @JvmStatic
    private fun onClickSpan(index: Int, context: Context) {
        // Set before the page opens, so a caller reacting to the dialog can tell that a link was
        // followed.
        showStatementActivity = true
        AiAskStatementManager.startStatementActivity(
            context,
            if (index == 0) AiAskStatementManager.PRIVACY_POLICY else AiAskStatementManager.USER_PROTOCOL
        )
    }
}
