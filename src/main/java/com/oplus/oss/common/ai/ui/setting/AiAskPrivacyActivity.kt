/*
 * Builds a privacy settings screen with links to a personal information policy and a user
 * protocol, plus a row that unregisters AI search app data. The activity adds the fragment on
 * first creation. The fragment loads its preferences, picks titles from
 * SuperBrennoSettingData.brennoSupportVersion() and re-evaluates the unregister row on every
 * resume. Tapping that row opens a throttled confirmation dialog. Confirming runs lock-screen
 * verification when the device is secure, then clears indexed calendar and note data. Only if
 * every clear succeeds does it switch off the AI settings, mark the data deleted, refresh the row
 * and record an event; otherwise it shows a failure toast.
 */
package com.oplus.oss.common.ai.ui.setting

import android.app.KeyguardManager
import android.content.Context
import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.garberex.appcompat.clickablespan.COUIClickableSpan
import com.garberex.appcompat.contextutil.COUIContextUtil
import com.garberex.appcompat.dialog.COUIAlertDialogBuilder
import com.garberex.appcompat.preference.COUIJumpPreference
import com.garberex.appcompat.preference.COUIPreference
import com.garberex.appcompat.statelistutil.COUIStateListUtil
import com.oplus.oss.R
import com.oplus.oss.common.ai.ui.BasePreferenceActivity
import com.oplus.oss.common.ai.ui.BasePreferenceFragment
import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.common.utils.DMPInfo
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.aisearch.AISearchSettingData
import com.oplus.oss.config.aisearch.SuperBrennoSettingData
import com.oplus.oss.enginecore.indexengine.IndexWriter
import java.util.Locale
import java.util.concurrent.Executor

/**
 * Hosts AISearchPrivacyFragment inside R.id.layout_base and turns off the action bar's up
 * affordance.
 */
class AiAskPrivacyActivity : BasePreferenceActivity() {
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)

        // After recreation the fragment manager restores the fragment from saved state, so adding
        // it again would stack a second copy.
        if (savedInstanceState == null) {
            val aiFragment = AISearchPrivacyFragment()
            supportFragmentManager.beginTransaction().add(R.id.layout_base, aiFragment).commit()
        }

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(false)
    }

    /**
     * Holds all privacy preferences and the unregister flow. statementDialog and lastClickTime
     * live in the fragment instance and are shared across dialog openings.
     */
    class AISearchPrivacyFragment : BasePreferenceFragment() {
        companion object {
            const val KEY_PERSONAL_INFORMATION_POLICY = "personal_information_policy"
            const val KEY_USER_PROTOCOL = "user_protocol"
            const val KEY_UNREGISTER_AI_SEARCH_DATA = "unregister_ai_search_data"
            /**
             * Milliseconds; compared against the difference of two System.currentTimeMillis()
             * readings in showPromptDialog.
             */
            const val DOUBLE_CLICK_TIME = 500
        }

        /**
         * Keeps the shown dialog so showPromptDialog can restyle its button and message view after
         * show().
         */
        private var statementDialog: AlertDialog? = null
        private var unregisterAppData: COUIPreference? = null
        /**
         * Starts at 0, so the first tap is always far enough from it to pass the throttle.
         */
        private var lastClickTime: Long = 0

        override fun getTitle(): String {
            return getString(R.string.privacy)
        }

        override fun onCreatePreferences(
            savedInstanceState: android.os.Bundle?,
            rootKey: String?
        ) {
            super.onCreatePreferences(savedInstanceState, rootKey)
            addPreferencesFromResource(R.xml.fragment_ask_privacy)
            initView()
        }

        /**
         * Runs on every return to the screen, so locale or authorization changes made elsewhere
         * update the unregister row's enabled state.
         */
        override fun onResume() {
            super.onResume()
            refreshView()
        }

        private fun initView() {
            val privacyPolicy = findPreference<COUIJumpPreference>(KEY_PERSONAL_INFORMATION_POLICY)
            val userProtocol = findPreference<COUIJumpPreference>(KEY_USER_PROTOCOL)
            // Both titles use the same version check as the dialog text in
            // getMsgUnregisterAppData, so the wording stays consistent across versions.
            privacyPolicy?.title = if (SuperBrennoSettingData.brennoSupportVersion()) {
                getString(R.string.personal_information_policy)
            } else {
                getString(R.string.ai_personal_information_policy)
            }
            userProtocol?.title = if (SuperBrennoSettingData.brennoSupportVersion()) {
                getString(R.string.user_protocol)
            } else {
                getString(R.string.ai_user_protocol)
            }
            privacyPolicy?.setOnPreferenceClickListener {
                AiAskStatementManager.startStatementActivity(
                    requireContext(),
                    "privacyPolicy"
                )
                // Returning true marks the click as handled, so no default preference navigation
                // follows.
                true
            }
            userProtocol?.setOnPreferenceClickListener {
                AiAskStatementManager.startStatementActivity(
                    requireContext(),
                    "userProtocol"
                )
                true
            }

            initViewUnregisterAiSearchData()
        }

        private fun initViewUnregisterAiSearchData() {
            unregisterAppData =
                findPreference(KEY_UNREGISTER_AI_SEARCH_DATA)
            // When isSellMode() reports true, the unregister row is hidden entirely; otherwise it
            // is shown and refreshView decides whether it is enabled.
            if (DMPInfo.getInstance().isSellMode()) {
                unregisterAppData?.isVisible = false
            } else {
                unregisterAppData?.isVisible = true
            }

            // The last argument, 0, is the fallback color if the theme lacks the attribute.
            val errorColor = COUIContextUtil.getAttrColor(
                requireContext(),
                com.support.appcompat.R.attr.couiColorError,
                0
            )
            val disableColor = COUIContextUtil.getAttrColor(
                requireContext(),
                com.support.appcompat.R.attr.couiColorDisabledNeutral,
                0
            )

            // Pairs the error color with the disabled color, so the title color follows the
            // enabled state that refreshView sets.
            unregisterAppData?.setTitleColor(
                COUIStateListUtil.createColorStateList(
                    errorColor,
                    disableColor
                )
            )

            unregisterAppData?.setOnPreferenceClickListener {
                // The message is passed as a lambda, so the spanned text is built only if the
                // throttle lets the dialog open. The destructive confirm label sits on the
                // negative button, which starts verification; the positive "skip" button only
                // dismisses.
                showPromptDialog(
                    R.string.ai_unregister_app_data_title,
                    R.string.ai_temporarily_skip_unregister,
                    R.string.ai_unregister_confirm,
                    {
                        getMsgUnregisterAppData()
                    },
                    positiveClick = {
                        it.dismiss()
                    },
                    negativeClick = {
                        it.dismiss()
                        startVerifyBiometric(requireContext())
                    }
                )
                true
            }
        }

        private fun getMsgUnregisterAppData(): CharSequence {
            // This string is both the format argument of the message and the text searched for
            // below, so the link lands on exactly the inserted words.
            val personalInformationPolicy = if (SuperBrennoSettingData.brennoSupportVersion()) {
                getString(R.string.ai_xiaobu_privacy_notice_simple)
            } else {
                getString(R.string.ai_personal_information_policy)
            }
            val unregisterAppDataMsg = if (SuperBrennoSettingData.brennoSupportVersion()) {
                getString(
                    R.string.ai_unregister_app_data_dialog_msg_logged_out_super_breeno,
                    personalInformationPolicy
                )
            } else {
                getString(
                    R.string.ai_unregister_app_data_dialog_msg_logged_out,
                    personalInformationPolicy
                )
            }

            val targets = mutableListOf(
                personalInformationPolicy
            )
            val spanBuilder = SpannableStringBuilder(unregisterAppDataMsg)
            // indexOf takes the first occurrence. Example: if the inserted policy text has length
            // 8 and starts at index 20, the span covers 20 until 28. SPAN_EXCLUSIVE_EXCLUSIVE
            // keeps text inserted at either edge out of the link.
            targets.forEach { target ->
                val start = unregisterAppDataMsg.indexOf(target)
                val end = start + target.length
                val clickSpan = object : COUIClickableSpan(requireActivity()) {
                    override fun onClick(widget: View) {
                        onClickSpanUnregisterAppData()
                    }
                }
                spanBuilder.setSpan(clickSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            return spanBuilder
        }

        private fun onClickSpanUnregisterAppData() {
            // The inline link opens the privacy policy, which the linked text names in both
            // versions.
            AiAskStatementManager.startStatementActivity(
                requireActivity(),
                "privacyPolicy"
            )
        }

        /**
         * Enabled only for Chinese with country CN, or any English locale, and only when
         * authorization is on (defaulting to false). zh-CN with authorization gives enabled; zh-TW
         * gives disabled; en-GB with authorization gives enabled.
         */
        private fun refreshView() {
            val lang = Locale.getDefault().language
            val country = Locale.getDefault().country
            val isAIUsePrivacyEnable =
                (Locale.CHINA.language == lang && Locale.CHINA.country == country)
                        || Locale.ENGLISH.language == lang
            // Does nothing if the preference was not found, since unregisterAppData is then null.
            unregisterAppData?.isEnabled =
                isAIUsePrivacyEnable && AISearchSettingData.getUseAuthorization(false)
        }

        private fun showPromptDialog(
            title: Int,
            txtPositive: Int,
            txtNegative: Int,
            message: () -> CharSequence,
            positiveClick: ((DialogInterface) -> Unit),
            negativeClick: ((DialogInterface) -> Unit)
        ) {
            // Taps closer than DOUBLE_CLICK_TIME to the last accepted tap are dropped. With an
            // accepted tap at 1000 ms, a tap at 1300 (diff 300) is ignored, while one at 1600
            // (diff 600) opens a dialog. Only accepted taps update lastClickTime.
            val currentClickTime = System.currentTimeMillis()
            if (currentClickTime - lastClickTime < DOUBLE_CLICK_TIME) {
                return
            }
            lastClickTime = currentClickTime

            statementDialog = COUIAlertDialogBuilder(requireActivity())
                .setTitle(title)
                .setMessage(message())
                .setPositiveButton(txtPositive,
                    { dialog, _ ->
                        positiveClick(dialog)
                    }, true
                )
                .setNegativeButton(txtNegative) { dialog, _ ->
                    negativeClick(dialog)
                }
                .setCancelable(true)
                .show()
            // Buttons and the message view exist only once the dialog has been shown, so this
            // styling must follow show().
            val button = statementDialog?.getButton(DialogInterface.BUTTON_NEGATIVE)
            val errorColor = COUIContextUtil.getAttrColor(
                requireContext(),
                com.support.appcompat.R.attr.couiColorError,
                0
            )
            button?.setTextColor(errorColor)
            // Without LinkMovementMethod, the ClickableSpan from getMsgUnregisterAppData would not
            // receive taps.
            val message = statementDialog?.findViewById<TextView>(android.R.id.message)
            message?.movementMethod = LinkMovementMethod.getInstance()
        }

        /**
         * Records the unregister with the current time in milliseconds as a string and the confirm
         * button's label.
         */
        private fun traceUnregisterAppDataSuccessEvent() {
            AIAskEvent.traceUnregisterAppDataDialog(
                AIAskEvent.AIAskUnregisterAppDataDialogEvent(
                    System.currentTimeMillis().toString(),
                    getString(R.string.ai_unregister_confirm),
                )
            )
        }

        /**
         * Gates unregisterAiSearchData behind the lock screen. With no secure lock set there is
         * nothing to verify, so it clears immediately.
         */
        fun startVerifyBiometric(context: Context) {
            val keyguardManager = context.getSystemService(KeyguardManager::class.java)!!
            if (!keyguardManager.isDeviceSecure) {
                unregisterAiSearchData()
                return
            }
            // Only success continues the flow; an authentication error leaves the data and
            // settings untouched.
            val callback = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {}
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    unregisterAiSearchData()
                }
            }
            val builder = BiometricPrompt.Builder(context)
            builder.setTitle(" ")
            val biometricManager = context.getSystemService(BiometricManager::class.java)!!
            // Weak biometrics and the device credential are allowed only when the system reports
            // they can authenticate now. The subtitle then uses the system's prompt text for that
            // combination.
            if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS) {
                val authenticators =
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
                builder.setAllowedAuthenticators(authenticators)
                val promptStrings =
                    biometricManager.getStrings(authenticators)
                val promptMessage = promptStrings.promptMessage
                if (promptMessage != null) {
                    builder.setSubtitle(promptMessage)
                }
            }
            val prompt = builder.build()
            // Posting to the main looper matters because unregisterAiSearchData shows a Toast and
            // changes preference views.
            val mainHandler = Handler(Looper.getMainLooper())
            // Deliver authentication callbacks on the main thread
            val executor =
                Executor { runnable ->
                    if (runnable != null) {
                        mainHandler.post(runnable)
                    }
                }
            // The CancellationSignal is not kept, so this code cannot cancel the prompt later.
            prompt.authenticate(CancellationSignal(), executor, callback)
        }

        /**
         * 删除已经索引的日历、便签 数据
         * @return 是否索引全部删除
         */
        private fun clearData(): Boolean {
            // Stays true if no listed resource is configured, since a resource id of -1 is
            // skipped.
            var result = true
            var resource = ConfigManager.getInstance().getResourceId("calendar")
            if (resource != -1) {
                result = IndexWriter.clearIndex(resource)
            }
            resource = ConfigManager.getInstance().getResourceId("calendarTodo")
            if (resource != -1) {
                // The infix and does not short-circuit, so every configured index is cleared even
                // after an earlier failure. For example, calendar false then calendarTodo true
                // gives false, and the note index is still cleared.
                result = result and IndexWriter.clearIndex(resource)
            }
            resource = ConfigManager.getInstance().getResourceId("com.coloros.note#todo")
            if (resource != -1) {
                result = result and IndexWriter.clearIndex(resource)
            }
            return result
        }

        private fun unregisterAiSearchData() {
            // Settings are switched off only after all indices are cleared; on any failure they
            // keep their values and only the toast appears.
            if (clearData()) {
                if (SuperBrennoSettingData.brennoSupportVersion()) {
                    SuperBrennoSettingData.setAiAskEnable(false)
                    SuperBrennoSettingData.setArrowNetwork(false)
                } else {
                    // Turning authorization off here makes the following refreshView disable the
                    // unregister row.
                    AISearchSettingData.setUseAuthorization(false)
                    AISearchSettingData.setAskEnable(requireContext(), false)
                    AISearchSettingData.setArrowNetwork(false)
                }
                // Set in both branches, after the version-specific flags are switched off.
                AISearchSettingData.setAiAskAppDataDeleted(requireContext(), true)
                refreshView()
                traceUnregisterAppDataSuccessEvent()
            } else {
                Toast.makeText(
                    requireContext(),
                    R.string.ai_unregister_app_data_failure,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
