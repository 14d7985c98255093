/*
 * Shows a settings screen where the user turns a personalization engine on or off and opens
 * related screens. After the view is created, initData starts five collectors on the view model's
 * uiState. Each one takes one part of the state, skips repeated values, runs only while the
 * fragment is started, and applies the value to a preference or a dialog. Clicks go the other way:
 * the engine switch reads the current state and then opens a dialog or enables the engine, and
 * dialog buttons write their result back to the view model. Dialog visibility is stored in the
 * activity-scoped view model, so a recreated view shows a dialog again if its flag is still true.
 */
package com.oplus.persona.ui.setting

import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import com.garberex.appcompat.dialog.COUIAlertDialogBuilder
import com.garberex.appcompat.preference.COUIJumpPreference
import com.garberex.appcompat.preference.COUISwitchPreference
import com.garberex.appcompat.statement.COUILinkMovementMethod
import com.oplus.persona.aiengine.R
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.utils.LinkSpanUtil
import com.oplus.persona.common.utils.UIUtil
import com.oplus.persona.ui.common.PrivacyPolicyLauncher
import com.oplus.persona.ui.impress.AIImpressActivity
import com.oplus.persona.ui.setting.view.CommonInfoPreference
import com.oplus.persona.ui.setting.view.PersonalArchivesPreference
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class PersonaSettingFragment : SettingBaseFragment(), Preference.OnPreferenceClickListener {

    companion object{
        private val TAG = "PersonaSettingFragment"
    }

    /**
     * Scoped to the activity, so this state outlives the fragment's view and survives fragment
     * recreation.
     */
    private val viewModel: PersonaSettingViewModel by activityViewModels()

    /**
     * Each lookup runs once, on first access, using a key from the XML returned by getLayoutResId.
     * It yields null if the key is missing, so every use goes through a null-safe call.
     */
    private val enginePreference: COUISwitchPreference? by lazy {
        findPreference("app_open_persona_engine")
    }
    private val personalArchivesPreference: PersonalArchivesPreference? by lazy {
        findPreference("personal_archives")
    }
    private val commonInfoPreference: CommonInfoPreference? by lazy {
        findPreference("common_info")
    }
    private val datasourcePreference: COUIJumpPreference? by lazy {
        findPreference("datasource")
    }
    private val aboutPreference: COUIJumpPreference? by lazy {
        findPreference("about")
    }

    /**
     * Kept so that the show methods can skip opening a second copy and onDestroy can close
     * whatever is still open.
     */
    private var turnOffDialog: AlertDialog? = null
    private var agreementDialog: AlertDialog? = null

    override fun getLayoutResId(): Int {
        return R.xml.persona_setting_preference
    }

    override fun getTitle(): String {
        return getString(R.string.personalized_info_and_service)
    }

    override fun initView() {
        bindPreferenceClicks()
    }

    private fun bindPreferenceClicks() {
        enginePreference?.let { preference ->
            preference.setOnPreferenceClickListener {
                // By the time this listener runs, the switch's own click handling has already
                // flipped it. handleEngineSwitch then sets isChecked explicitly, and returning
                // true marks the click as handled.
                handleEngineSwitch(preference)
            }
        }

        personalArchivesPreference?.setOnPreferenceClickListener {
            openImpressActivity()
        }

        commonInfoPreference?.setOnPreferenceClickListener {
            openPersonalInfoSettings()
        }
        datasourcePreference?.setOnPreferenceClickListener {
            openDatasourceSettings()
        }
        aboutPreference?.setOnPreferenceClickListener {
            openDeepThinkerHome()
        }
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
    }

    /**
     * The dialogs are built on this fragment's context, so they are dismissed and released here
     * and not left attached to a dead screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        turnOffDialog?.dismiss()
        turnOffDialog = null
        agreementDialog?.dismiss()
        agreementDialog = null
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including when the user comes back from the screens this fragment
        // launches.
        viewModel.refresh()
    }

    private fun initData() {
        // Engine switch state drives the switch and the dependent entries
        viewLifecycleOwner.lifecycleScope.launch {
            // The switch counts as on only when both flags are true. For example, if the engine is
            // enabled but the agreement is missing, the switch shows off and the three dependent
            // entries are greyed out. The about entry is never disabled. flowWithLifecycle pauses
            // collection below STARTED and restarts it afterwards.
            viewModel.uiState
                .map { it.enableState }
                .distinctUntilChanged()
                .flowWithLifecycle(lifecycle, Lifecycle.State.STARTED)
                .collect { state: PersonaSettingViewModel.PersonaUiEnableState ->
                    val enabled: Boolean = state.isEngineEnabled && state.isAgreed
                    enginePreference?.isChecked = enabled
                    personalArchivesPreference?.isEnabled = enabled
                    commonInfoPreference?.isEnabled = enabled
                    datasourcePreference?.isEnabled = enabled
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.uiState
                .map { it.dialogState.isTurnOffDialogShowing }
                .distinctUntilChanged()
                .flowWithLifecycle(lifecycle, Lifecycle.State.STARTED)
                .collect { enable: Boolean ->
                    if (enable) {
                        // showTurnOffDialog returns early if the dialog is already showing. This
                        // is what happens when the flag became true inside that method itself.
                        showTurnOffDialog()
                    } else {
                        turnOffDialog?.dismiss()
                    }
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.uiState
                .map { it.dialogState.isAgreementDialogShowing }
                .distinctUntilChanged()
                .flowWithLifecycle(lifecycle, Lifecycle.State.STARTED)
                .collect { enable: Boolean ->
                    if (enable) {
                        // Follows the same pattern as the turn-off dialog, driven by its own flag.
                        showAgreementDialog()
                    } else {
                        agreementDialog?.dismiss()
                    }
                }
        }

        // Pushes the label list to the archives entry only when the list actually changes.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.uiState
                .map { it.labels }
                .distinctUntilChanged()
                .flowWithLifecycle(lifecycle, Lifecycle.State.STARTED)
                .collect { labels: List<String> ->
                    personalArchivesPreference?.setLabels(labels)
                }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.uiState
                .map { it.commonInfo }
                .distinctUntilChanged()
                .flowWithLifecycle(lifecycle, Lifecycle.State.STARTED)
                .collect { commonInfoState: PersonaSettingViewModel.CommonInfo ->
                    commonInfoPreference?.let { pref: CommonInfoPreference ->
                        val message: String =
                            when (commonInfoState.status) {
                                // NONE clears the info text by passing an empty message.
                                PersonaSettingViewModel.CommonInfoStatus.NONE -> ""
                                // dataCount both selects the plural form and fills the number
                                // placeholder. For example, a count of 3 selects the plural form
                                // for 3 with 3 inserted into the text.
                                PersonaSettingViewModel.CommonInfoStatus.TO_BE_ADDED ->
                                    resources.getQuantityString(
                                        R.plurals.common_info_to_be_added,
                                        commonInfoState.dataCount,
                                        commonInfoState.dataCount
                                    )
                                PersonaSettingViewModel.CommonInfoStatus.TO_BE_UPDATED ->
                                    resources.getQuantityString(
                                        R.plurals.common_info_to_be_updated,
                                        commonInfoState.dataCount,
                                        commonInfoState.dataCount
                                    )
                            }
                        pref.setInfo(message)
                    }
                }
        }
    }

    private fun handleEngineSwitch(preference: COUISwitchPreference): Boolean {
        // Reads a one-time snapshot of the current value, not the flow, so the decision uses the
        // state at the moment of the click.
        val state = viewModel.uiState.value.enableState
        val isEnable = state.isEngineEnabled
        val hasAgreement = state.isAgreed
        // There are three cases. If the engine is enabled and agreed, the user is asked to confirm
        // turning it off. If there is no agreement, the agreement dialog is shown. If it is agreed
        // but disabled, the engine is enabled at once.
        if (isEnable && hasAgreement) {
            showTurnOffDialog()
            preference.isChecked = true
        } else {
            preference.isChecked = false
            if (!hasAgreement) {
                showAgreementDialog()
            } else {
                // No dialog is needed here. The switch stays unchecked until the enableState
                // collector sees both flags true and checks it.
                viewModel.setEngineEnabled(true)
                viewModel.onEngineTurnedOn()
            }
        }
        return true
    }

    private fun openPersonalInfoSettings(): Boolean {
        // If no activity can handle the intent, startActivity throws. runCatching logs the
        // exception so the settings screen does not crash.
        runCatching {
            val intent = Intent().apply {
                action = "coloros.intent.action.PERSONAL_INFORMATION_SETTINGS"
                // Restricts intent resolution to that one package, so only its activity can handle
                // the action.
                setPackage("com.coloros.sceneservice")
            }
            startActivity(intent)
        }.onFailure {
            PsnLog.instance.errorWithThrowable(TAG, "start activity failed", it)
        }
        return true
    }

    private fun openDeepThinkerHome(): Boolean {
        runCatching {
            val intent = Intent().apply {
                action = "oplus.intent.action.deepthinker.HOME_ACTIVITY"
                setPackage("com.oplus.deepthinker")
            }
            startActivity(intent)
        }.onFailure {
            PsnLog.instance.errorWithThrowable(TAG, "start activity failed", it)
        }
        return true
    }

    private fun openDatasourceSettings(): Boolean {
        // When the fragment is detached, activity is null and the click does nothing, but it is
        // still reported as handled.
        activity?.let {
            UIUtil.showFragment(
                it,
                PersonaDatasourceSettingFragment.newInstance(),
                PersonaDatasourceSettingFragment::class.java.simpleName,
                R.id.fragment_container
            )
        }
        return true
    }

    private fun openImpressActivity(): Boolean {
        runCatching {
            activity?.let {
                val intent = Intent(it, AIImpressActivity::class.java)
                // Passes a fixed extra that identifies which screen made the request.
                intent.putExtra(
                    "request_process",
                    "persona.setting"
                )
                startActivity(intent)
            }
        }.onFailure {
            PsnLog.instance.errorWithThrowable(TAG, "start activity failed", it)
        }
        return true
    }

    private fun showTurnOffDialog() {
        // Prevents a second copy from stacking on top when both the click path and the collector
        // ask to show the dialog.
        if (turnOffDialog?.isShowing == true) {
            return
        }
        // A detached fragment has no context, so no dialog can be built.
        val ctx = context ?: return

        turnOffDialog =
            COUIAlertDialogBuilder(ctx)
                .setTitle(getString(R.string.dialog_turn_off_persona_warning_title))
                .setMessage(R.string.dialog_turn_off_persona_warning_message)
                .setNeutralButton(R.string.not_closed_yet, { _, _ ->
                    viewModel.setTurnOffDialogShowing(false)
                }, true)
                .setNegativeButton(R.string.still_to_close) { _, _ ->
                    viewModel.setEngineEnabled(false)
                    // The engine is disabled before the flag is cleared, so the collectors receive
                    // the new enable state along with the dialog closing.
                    viewModel.setTurnOffDialogShowing(false)
                }
                .setBlurBackgroundDrawable(true)
                .show()
                .apply {
                    // Clears the flag when the user cancels with back or by tapping outside.
                    // Without this, the flag would stay true and the dialog would reappear on the
                    // next view.
                    setOnCancelListener {
                        viewModel.setTurnOffDialogShowing(false)
                    }
                }
        // Set after show(). The collector then receives true, calls showTurnOffDialog, and hits
        // the isShowing guard, so only one dialog appears.
        viewModel.setTurnOffDialogShowing(true)
    }

    private fun showAgreementDialog() {
        if (agreementDialog?.isShowing == true) {
            return
        }
        val ctx = context ?: return
        // The privacy-link text is inserted into the format string and also passed as the
        // substring to turn into a link. The callback at the same list position opens the privacy
        // policy.
        val message: SpannableStringBuilder =
            LinkSpanUtil.buildLinkSpan(
                ctx,
                resources.getString(
                    R.string.dialog_enable_dt_service_message_format,
                    getString(R.string.dialog_enable_dt_service_privacy_link)
                ),
                mutableListOf(getString(R.string.dialog_enable_dt_service_privacy_link)),
                mutableListOf(
                    object : LinkSpanUtil.LinkClickCallback {
                        override fun onClick() {
                            PrivacyPolicyLauncher.startPrivacyPolicy(ctx)
                        }
                    }))
        agreementDialog =
            COUIAlertDialogBuilder(ctx).setTitle(
                getString(R.string.dialog_enable_dt_service_title))
                .setMessage(message)
                .setPositiveButton(
                    R.string.agree_and_use,
                ) { _, _ ->
                    viewModel.setAgreed(true)
                    // Agreement is stored before the engine is enabled, so both flags are true
                    // once the state settles and the switch ends up checked.
                    viewModel.setEngineEnabled(true)
                    viewModel.setAgreementDialogShowing(false)
                    // Runs after the state writes above.
                    viewModel.onAgreementAccepted()
                }
                .setNegativeButton(
                    R.string.disagree,
                ) { _, _ ->
                    viewModel.setAgreementDialogShowing(false)
                }
                .setBlurBackgroundDrawable(true)
                .show().apply {
                    // Back presses and outside taps cannot close this dialog, so the user has to
                    // choose agree or disagree.
                    setCanceledOnTouchOutside(false)
                    setCancelable(false)
                    setOnCancelListener {
                        viewModel.setAgreementDialogShowing(false)
                    }
                    // Makes the privacy link in the message clickable
                    findViewById<TextView>(android.R.id.message)?.movementMethod =
                        COUILinkMovementMethod
                }
        // Marks the dialog as open after show(), the same way as the turn-off dialog, so the
        // collector's repeated call stops at the isShowing guard.
        viewModel.setAgreementDialogShowing(true)
    }
}
