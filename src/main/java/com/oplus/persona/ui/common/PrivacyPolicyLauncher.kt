/*
 * Opens the privacy policy screen of another app by trying two intent actions in order. The loop
 * stops at the first action that starts; a failed attempt is logged and the next one is tried. If
 * both fail, nothing is shown.
 */
package com.oplus.persona.ui.common

import android.content.Context
import android.content.Intent
import com.oplus.persona.common.log.PsnLog

object PrivacyPolicyLauncher {
    fun startPrivacyPolicy(context: Context) {
        val actions = listOf(
            "oplus.intent.action.deepthinker.PRIVACY_POLICY_ACTIVITY",
            "oplus.intent.action.deepthinker.PRIVACY_POLICY_COUI_ACTIVITY"
        )
        for (action in actions) {
            try {
                val intent = Intent(action).apply { `package` = "com.oplus.deepthinker" }
                context.startActivity(intent)
                break
            } catch (th: Throwable) {
                PsnLog.errorWithThrowable("ThirdPartyJump", "start activity failed", th)
            }
        }
    }
}
