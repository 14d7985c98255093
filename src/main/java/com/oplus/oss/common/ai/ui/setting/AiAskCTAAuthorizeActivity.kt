/*
 * Shows the CTA statement dialog from CTADialogUtil for an SDK caller and reports the answer
 * through an IApiCallback binder taken from the intent. Agreeing reports 0 and disagreeing reports
 * the code from versionGatedErrorCode. Each path ends the task. This activity keeps no flag of its
 * own: onStop reads and clears CTADialogUtil.showStatementActivity to tell an opened statement
 * page apart from the user leaving.
 */
package com.oplus.oss.common.ai.ui.setting

import android.os.Bundle
import android.view.WindowInsets
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.garberex.appcompat.theme.COUIThemeOverlay
import com.oplus.dmp.sdk.IApiCallback
import com.oplus.oss.enginecore.searchengine.aisearch.AISearchManager

class AiAskCTAAuthorizeActivity : AppCompatActivity() {

    private var binderCallback: IApiCallback? = null
    /**
     * True when launched from the SDK, in which case onStop removes the task.
     */
    private var launcherFromSdk = false
    /**
     * Defaults to 0 when the extra is missing, and is used only for the disagreement code.
     */
    private var aiAskVersion = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adaptEdgeToEdge()
        COUIThemeOverlay.getInstance().applyThemeOverlays(this)
        // This is null if the bundle or binder is missing. Results are then
        // never delivered.
        binderCallback = IApiCallback.Stub.asInterface(intent.getBundleExtra(AUTH_DATA)?.getBinder(AUTH_CALLBACK))
        aiAskVersion = intent.getLongExtra(SDK_VERSION, 0L)
        launcherFromSdk = intent.getBooleanExtra(LAUNCH_FROM_SDK, false)
        showStatementDialog()
    }

    override fun onStop() {
        super.onStop()
        // The flag is read from CTADialogUtil rather than from this activity, and it is cleared
        // after each stop.
        if (launcherFromSdk && !CTADialogUtil.showStatementActivity) {
            finishAndRemoveTask()
        }
        CTADialogUtil.showStatementActivity = false
    }

    private fun adaptEdgeToEdge() {
        window.attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        // The bottom padding follows the navigation bar inset, and the insets are passed on
        // unconsumed.
        window.decorView.setOnApplyWindowInsetsListener { _, insets ->
            val navInsets = insets.getInsets(WindowInsets.Type.navigationBars())
            window.decorView.setPadding(0, 0, 0, navInsets.bottom)
            insets
        }
    }

    private fun showStatementDialog() {
        // This activity writes no settings itself, and its listener only informs the callback and
        // ends the task.
        CTADialogUtil.showStatementDialog(
            this@AiAskCTAAuthorizeActivity,
            object : CTADialogUtil.OnDialogClickListener {
                override fun onAgreeButtonClick() {
                    binderCallback?.onResult(0, "", Bundle())
                    finishAndRemoveTask()
                }

                override fun onDisagreeButtonClick() {
                    binderCallback?.onResult(
                        AISearchManager.versionGatedErrorCode(aiAskVersion, -999),
                        "",
                        Bundle()
                    )
                    finishAndRemoveTask()
                }

                // The dismiss path ends the task without calling the callback.
                override fun onDismiss() {
                    finishAndRemoveTask()
                }
            }
        )
    }

    companion object {
        const val TAG = "AiAskCTAAuthorizeActivity"
        const val AUTH_DATA = "authData"
        const val AUTH_CALLBACK = "doAIAskAuth"
        const val LAUNCH_FROM_SDK = "launchFromSDk"
        const val SDK_VERSION = "sdkVersion"
    }
}
