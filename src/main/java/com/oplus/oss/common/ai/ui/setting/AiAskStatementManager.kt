/*
 * Opens the statement and privacy pages, choosing which activity or external page to launch and
 * asking for network permission first when no flag allows it. startStatementActivity sends every
 * page type except OPEN_LICENSE to SuperBreenoStatementActivity when SuperBrennoSettingData
 * reports version support, and sends the rest to DomesticStatementActivity. Both activities
 * receive the page type under PAGE_TYPE. On the gated paths, showArrowNetworkDialog runs the
 * continuation only from its positive button, which also saves the network flag so later calls
 * skip the dialog. The system statement page and the account web page are launched inside try
 * blocks, so a failed launch is only logged.
 */
package com.oplus.oss.common.ai.ui.setting

import android.content.Context
import android.content.Intent
import com.garberex.appcompat.dialog.COUIAlertDialogBuilder
import com.oplus.oss.R
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.aisearch.AISearchSettingData
import com.oplus.oss.config.aisearch.SuperBrennoSettingData

/**
 * 免责声明统一管理类
 */
object AiAskStatementManager {
    const val TAG = "AiAskStatementManager"

    // 系统免责声明页面
    private const val SYSTEM_STATEMENT_PACKAGE = "com.coloros.bootreg"
    private const val SYSTEM_STATEMENT_PAGE_ACTION = "com.coloros.bootreg.activity.statementpage"

    private const val SYSTEM_STATEMENT_INTENT_FLAG = "statement_intent_flag"
    private const val SYSTEM_STATEMENT_PRIVACY_STATEMENT_FLAG = 2

    /**
     * Base URL for the account policy page; startActivity appends a language code to it.
     */
    private const val HEYTAP_ACCOUNT_URL =
        "https://account.example/agreement/privacy-policy/account/external-sdk/mainland/main/index.html?language="

    /**
     * Extra key under which both statement activities read the requested page type.
     */
    const val PAGE_TYPE = "pageType"

    /**
     * Values passed as PAGE_TYPE; OPEN_LICENSE always opens DomesticStatementActivity, whatever
     * the version support.
     */
    const val PRIVACY_POLICY = "privacyPolicy"
    const val COLLECT_PERSONAL_INFO = "collectPersonalInfo"
    const val THIRD_PART_INFO = "thirdPartInfo"
    const val USER_PROTOCOL = "userProtocol"
    const val OPEN_LICENSE = "openLicense"

    @JvmStatic
    private fun showArrowNetworkDialog(context: Context, onClick: () -> Unit) {
        // The title fills the allow_access_network string with the ai_search name.
        // setCancelable(false) means only the two buttons can close the dialog, and onClick runs
        // only after allow, once the dialog is dismissed.
        val builder = COUIAlertDialogBuilder(context).setTitle(
            context.getString(
                R.string.allow_access_network, context.getString(
                    R.string.ai_search
                )
            )
        ).setPositiveButton(R.string.allow) { dialog, _ ->
            dialog.dismiss()
            onClick.invoke()
        }.setNegativeButton(R.string.reject) { dialog, _ -> dialog.dismiss() }.setCancelable(false)

        builder.show()
    }

    @JvmStatic
    fun startStatementActivity(context: Context, pageType: String) {
        DmpLog.info(TAG, "startStatementActivity pageType=${pageType}")
        // For example, with version support and pageType USER_PROTOCOL this takes the first
        // branch, while OPEN_LICENSE or no version support goes to the custom page.
        if (SuperBrennoSettingData.brennoSupportVersion() && pageType != OPEN_LICENSE) {
            // The dialog appears only when the network flag is unset and allAppNotAgreeCTA is
            // true; in every other case the page opens at once.
            if (!SuperBrennoSettingData.getArrowNetwork() && SuperBrennoSettingData.allAppNotAgreeCTA()) {
                showArrowNetworkDialog(context) {
                    // The flag is saved before opening the page, so a second call goes straight to
                    // openStatementActivity.
                    SuperBrennoSettingData.setArrowNetwork(true)
                    openStatementActivity(context, pageType)
                }
            } else {
                openStatementActivity(context, pageType)
            }
        } else {
            // 其余情况用自定义页面
            val intent = Intent(context, DomesticStatementActivity::class.java)
            intent.putExtra(PAGE_TYPE, pageType)
            context.startActivity(intent)
        }
    }

    @JvmStatic
    private fun openStatementActivity(context: Context, pageType: String) {
        val intent = Intent(context, SuperBreenoStatementActivity::class.java)
        intent.putExtra(PAGE_TYPE, pageType)
        context.startActivity(intent)
    }

    @JvmStatic
    private fun startActivity(context: Context) {
        try {
            val intent = Intent(context, WebViewActivity::class.java)
            // The language suffix is always zh-CN, whatever the device locale.
            intent.putExtra("webView_url", HEYTAP_ACCOUNT_URL + "zh-CN")
            context.startActivity(intent)
        } catch (e: Exception) {
            DmpLog.error(TAG, "start startHeytepAccountPrivacyPolicyPage error ${e.message}")
        }
    }

    /**
     * 打开系统声明页面
     */
    @JvmStatic
    fun startCompanyStatementPage(context: Context) {
        // An implicit action intent limited to one package. FLAG_ACTIVITY_SINGLE_TOP reuses that
        // page if it is already on top instead of stacking a copy.
        val intent = Intent(SYSTEM_STATEMENT_PAGE_ACTION)
        intent.setPackage(SYSTEM_STATEMENT_PACKAGE)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Extra key and the value 2 that the system statement page receives.
        intent.putExtra(SYSTEM_STATEMENT_INTENT_FLAG, SYSTEM_STATEMENT_PRIVACY_STATEMENT_FLAG)
        try {
            // A missing or refusing target activity throws here, and the exception is only logged.
            context.startActivity(intent)
        } catch (e: Exception) {
            DmpLog.error(TAG, "start statementpage error ${e.message}")
        }
    }

    /**
     * 打开账号隐私政策网页，未授权联网时先弹窗确认
     */
    @JvmStatic
    fun startHeytepAccountPrivacyPolicyPage(context: Context) {
        val setting = AISearchSettingData
        // The dialog is shown only when neither authorization nor the network flag is set; if
        // either is true, the web page opens directly.
        if (!setting.getUseAuthorization(false) && !setting.getArrowNetwork(false)) {
            showArrowNetworkDialog(context) {
                startActivity(context)
                AISearchSettingData.setArrowNetwork(true)
            }
        } else {
            startActivity(context)
        }
    }
}
