/*
 * Asks the user to accept the AI search notice in a dialog, stores the choice in
 * AISearchSettingData and reports it to the caller through an IApiCallback binder taken from the
 * intent. onCreate reads the callback, the launch flag and the SDK version from extras, then shows
 * the dialog. The dialog message links the user protocol and privacy policy phrases to statement
 * pages. Agreeing reports code 0, disagreeing reports a version-gated error code, and both end the
 * task. The showStatementActivity flag lets onStop tell an opened statement page apart from the
 * user leaving.
 */
package com.oplus.oss.common.ai.ui.setting

import android.content.DialogInterface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.garberex.appcompat.clickablespan.COUIClickableSpan
import com.garberex.appcompat.dialog.COUIAlertDialogBuilder
import com.garberex.appcompat.theme.COUIThemeOverlay
import com.oplus.dmp.sdk.IApiCallback
import com.oplus.oss.R
import com.oplus.oss.config.aisearch.AISearchSettingData
import com.oplus.oss.enginecore.searchengine.aisearch.AISearchManager

class AiAskAuthorizeActivity : AppCompatActivity() {

    private var binderCallback: IApiCallback? = null
    /**
     * True when launched from the SDK. In that case leaving the screen removes the whole task in
     * onStop.
     */
    private var launcherFromSdk = false
    /**
     * Set by onClickSpan before a statement page opens and cleared at every onStop, so it excuses
     * exactly one stop.
     */
    private var showStatementActivity = false
    private var statementDialog: AlertDialog? = null
    /**
     * The caller's SDK version, or 0 when the extra is absent. It only feeds versionGatedErrorCode
     * on disagreement.
     */
    private var aiAskVersion = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the window extend into the display cutout and keeps its content above the
        // navigation bar.
        adaptEdgeToEdge()
        COUIThemeOverlay.getInstance().applyThemeOverlays(this)

        // The callback is null if the bundle or binder is missing.
        // Results are then dropped silently.
        binderCallback = IApiCallback.Stub.asInterface(intent.getBundleExtra(AUTH_DATA)?.getBinder(AUTH_CALLBACK))
        launcherFromSdk = intent.getBooleanExtra(LAUNCH_FROM_SDK, false)
        aiAskVersion = intent.getLongExtra(SDK_VERSION, 0L)
        showStatementDialog()
    }

    override fun onStop() {
        super.onStop()
        // Opening a statement page from a link also stops this activity, and the flag keeps that
        // stop from closing the task.
        if (launcherFromSdk && !showStatementActivity) {
            finishAndRemoveTask()
        }
        showStatementActivity = false
    }

    private fun adaptEdgeToEdge() {
        window.attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        // The bottom padding equals the navigation bar inset, so a 48 px bar gives 48 px of
        // padding. The insets are returned unconsumed.
        window.decorView.setOnApplyWindowInsetsListener { _, insets ->
            val navInsets = insets.getInsets(WindowInsets.Type.navigationBars())
            window.decorView.setPadding(0, 0, 0, navInsets.bottom)
            insets
        }
    }

    private fun showStatementDialog() {
        // Agreeing, disagreeing and cancelling all dismiss the dialog, and the dismiss listener
        // then finishes the activity. A cancel sends nothing through the callback.
        statementDialog = COUIAlertDialogBuilder(this)
            .setTitle(R.string.ai_user_notice)
            .setMessage(getText())
            .setPositiveButton(R.string.agree_uses) { dialog, _ -> agree(dialog) }
            .setNegativeButton(R.string.disagree) { dialog, _ -> disagree(dialog) }
            .setCancelable(true)
            .setOnDismissListener { finish() }
            .show()
        // The message view exists only after show, so the movement method is set here. Without it
        // the link spans would not respond to taps.
        statementDialog?.findViewById<TextView>(android.R.id.message)?.movementMethod =
            LinkMovementMethod.getInstance()
    }

    private fun getText(): CharSequence {
        val userProtocol = getString(R.string.ai_user_protocol)
        val personalInfoPolicy = getString(R.string.ai_personal_information_policy)
        val spannableString = SpannableStringBuilder(
            getString(
                R.string.ai_search_introduce,
                userProtocol,
                personalInfoPolicy
            )
        )
        val listClickableText = mutableListOf(
            userProtocol,
            personalInfoPolicy
        )
        // Index 0 is the user protocol and index 1 the privacy policy, and onClickSpan maps these
        // to page keys. Each span covers the first occurrence of its phrase in the formatted text.
        for ((index, clickHerContent: String) in listClickableText.withIndex()) {
            val teamsOfServiceTextStart =
                spannableString.indexOf(clickHerContent)
            val teamsOfServiceTextEnd = teamsOfServiceTextStart.plus(clickHerContent.length)
            spannableString.setSpan(
                object : COUIClickableSpan(this@AiAskAuthorizeActivity) {
                    override fun onClick(widget: View) {
                        onClickSpan(index)
                    }
                },
                teamsOfServiceTextStart,
                teamsOfServiceTextEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return spannableString
    }

    private fun onClickSpan(index: Int) {
        val statementWebPage =
            if (index == 0) "userProtocol" else "privacyPolicy"
        // This is set before the page starts, so the onStop that follows keeps the task alive.
        showStatementActivity = true
        AiAskStatementManager.startStatementActivity(this@AiAskAuthorizeActivity, statementWebPage)
    }

    private fun agree(dialog: DialogInterface) {
        // Agreeing turns on authorization, agreement, ask and data collection, and clears the
        // app-data-deleted flag.
        AISearchSettingData.setUseAuthorization(true)
        AISearchSettingData.setUserAgreeAgreement(true)
        AISearchSettingData.setAskEnable(this@AiAskAuthorizeActivity, true)
        AISearchSettingData.setAiDataCollectEnable(this@AiAskAuthorizeActivity, true)
        AISearchSettingData.setAiAskAppDataDeleted(this@AiAskAuthorizeActivity, false)
        dialog.dismiss()
        // Code 0 with an empty message and an empty bundle tells the caller that the user agreed.
        binderCallback?.onResult(0, "", Bundle())
        finishAndRemoveTask()
    }

    private fun disagree(dialog: DialogInterface) {
        // Only the agreement flag is cleared here, and the other settings keep their current
        // values.
        AISearchSettingData.setUserAgreeAgreement(false)
        dialog.dismiss()
        // The error code comes from versionGatedErrorCode, given the caller's SDK version and
        // -999.
        binderCallback?.onResult(
            AISearchManager.versionGatedErrorCode(aiAskVersion, -999),
            "",
            Bundle()
        )
        finishAndRemoveTask()
    }

    companion object {
        const val AUTH_DATA = "authData"
        const val AUTH_CALLBACK = "doAIAskAuth"
        const val LAUNCH_FROM_SDK = "launchFromSDk"
        const val SDK_VERSION = "sdkVersion"
    }
}
