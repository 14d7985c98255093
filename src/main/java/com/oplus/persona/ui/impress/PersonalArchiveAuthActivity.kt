/*
 * Asks the user to turn on two settings, deep thinking and personalized service, and reports
 * RESULT_OK or RESULT_CANCELED to the caller. The view model's switch states drive it. When both
 * settings are already on, the activity finishes with RESULT_OK and shows nothing. Otherwise a
 * dialog lists only the settings that are off, each with a switch that starts checked, and the
 * agree button stays enabled only while every switch is checked. Agreeing turns the off settings
 * on and rejecting reports cancel, but the activity itself finishes only when the dialog is
 * dismissed, so the click handlers just set the result.
 */
package com.oplus.persona.ui.impress

import android.content.DialogInterface
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.garberex.appcompat.couiswitch.COUISwitch
import com.garberex.appcompat.dialog.COUIAlertDialogBuilder
import com.oplus.persona.aiengine.R
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.utils.LinkSpanUtil
import com.oplus.persona.ui.common.BaseActivity
import com.oplus.persona.ui.common.PrivacyPolicyLauncher
import com.oplus.persona.ui.impress.viewmodel.PersonalArchiveAuthViewModel
import com.oplus.persona.ui.setting.trace.SettingDataTracker

class PersonalArchiveAuthActivity : BaseActivity() {

    /**
     * Kept so updateAgreeButton can reach the positive button and onDestroy can dismiss it; null
     * until showPrivacyDialog creates it.
     */
    private var dialog: AlertDialog? = null
    private val viewModel: PersonalArchiveAuthViewModel by viewModels()
    /**
     * One holder per setting row in the dialog, replaced each time bindDialogView runs.
     */
    private var deepThinkerHolder: LayoutHolder? = null
    private var personalHolder: LayoutHolder? = null

    private fun buildLogMessage(result: String): String {
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.switchStates.observe(this@PersonalArchiveAuthActivity, Observer { switchState ->
            if (switchState == null) {
                setResult(RESULT_CANCELED)
                finish()
                return@Observer
            }
            val deepThinkerEnabled = switchState.first
            val personalizedServiceEnabled = switchState.second
            if (deepThinkerEnabled && personalizedServiceEnabled) {
                setResult(RESULT_OK)
                finish()
            } else {
                showPrivacyDialog(deepThinkerEnabled, personalizedServiceEnabled)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissed here so the dialog window does not outlive the activity.
        dialog?.dismiss()
        dialog = null
    }

    /**
     * Both flags are captured in the agree callback, so agreeing acts on the states as they were
     * when the dialog was built, not on what the view model holds later.
     */
    private fun showPrivacyDialog(deepThinkerSwitch: Boolean, personalizedServiceSwitch: Boolean) {
        val builder = COUIAlertDialogBuilder(this).apply {
            // 标题
            setTitle(R.string.dialog_view_personal_archive_title)
            // 按钮及响应
            setPositiveButton(
                R.string.agree_and_use,
                { _, _ -> onAgreeClicked(deepThinkerSwitch, personalizedServiceSwitch) },
                true
            )
            setNegativeButton(R.string.reject_and_exit, { _, _ -> onRejectClicked() }, false)
            // Every dismissal, including the one in onAgreeClicked, lands here, and this is where
            // the activity actually finishes.
            setOnDismissListener { onDialogDismissed(it) }

            // 对话框内容
            val contentView =
                layoutInflater.inflate(R.layout.dialog_privacy_policy, null)
            setView(contentView)
            // This runs while dialog is still null, so updateAgreeButton does nothing until
            // create() has assigned it.
            bindDialogView(contentView, deepThinkerSwitch, personalizedServiceSwitch)
        }
        dialog = builder.create().apply { show() }
        // Touches outside the dialog no longer close it, so the user has to choose a button or
        // cancel another way.
        dialog?.setCanceledOnTouchOutside(false)
        builder.updateViewAfterShown()
        // Exposure is traced true here and false in onDialogDismissed, which brackets the time the
        // dialog is open.
        SettingDataTracker.getInstance().traceUserGuideExposure(true)
    }

    private fun onAgreeClicked(
        deepThinkerSwitch: Boolean,
        personalizedServiceSwitch: Boolean
    ): Unit {
        // The dismissal leads to onDialogDismissed, which finishes the activity; the code set by
        // finishWithResult below is the one the caller receives.
        dialog?.dismiss()
        // Only settings that were off are changed, so a setting that is already on is not written
        // again.
        if (!deepThinkerSwitch) {
            viewModel.changeDeepThinkerSwitch(true)
        }
        if (!personalizedServiceSwitch) {
            viewModel.changePersonaEngineSwitch(true)
        }
        viewModel.tryOpenSourceSwitch()
        SettingDataTracker.getInstance().traceUserGuideClick(true)
        finishWithResult("agree permission", RESULT_OK)
    }

    private fun onRejectClicked(): Unit {
        SettingDataTracker.getInstance().traceUserGuideClick(false)
        // There is no finish() here; closing the dialog finishes the activity through
        // onDialogDismissed.
        finishWithResult("setOnCancelListener: cancel", RESULT_CANCELED)
    }

    private fun onDialogDismissed(dialog: DialogInterface) {
        PsnLog.instance.debugLazy("PersonalArchiveAuthActivity") {
            "setOnDismissListener: isFinish: $isFinishing"
        }
        // This avoids a second finish() when the activity is already finishing, for example when
        // onDestroy dismisses the dialog.
        if (!isFinishing) {
            finish()
        }
        SettingDataTracker.getInstance().traceUserGuideExposure(false)
    }

    private fun bindDialogView(
        contentView: View,
        deepThinkerSwitch: Boolean,
        personalServiceSwitch: Boolean
    ) {
        // The text depends on which settings are off; the case where both are on never reaches
        // this point. For example, deep thinking on and personalized off gives the information
        // message, while deep thinking off and personalized on gives the intelligent message.
        val message = when {
            deepThinkerSwitch == false && personalServiceSwitch == false -> {
                R.string.dialog_view_personal_archive_message
            }

            deepThinkerSwitch == false -> {
                R.string.dialog_view_personal_archive_intelligent_message
            }

            else -> {
                R.string.dialog_view_personal_archive_information_message
            }
        }
        val msgTV = contentView.findViewById<TextView>(android.R.id.message)
        msgTV.text = resources.getString(message)
        val dtLl = contentView.findViewById<View>(R.id.deep_thinker_layout)
        // Passing updateAgreeButton as the listener makes every toggle of a row's switch re-check
        // the agree button.
        deepThinkerHolder = LayoutHolder(dtLl, ::updateAgreeButton)
        val personalizedInfoLl = contentView.findViewById<View>(R.id.personal_layout)
        personalHolder = LayoutHolder(personalizedInfoLl, ::updateAgreeButton)
        // Rows for settings that are already on are hidden, but their switches still start
        // checked, so they never keep the agree button disabled.
        if (deepThinkerSwitch) {
            deepThinkerHolder?.root?.visibility = View.GONE
        } else {
            val privacyLink =
                getString(R.string.dialog_enable_dt_service_privacy_link)
            val privacyCallback = object : LinkSpanUtil.LinkClickCallback {
                override fun onClick() {
                    PrivacyPolicyLauncher.startPrivacyPolicy(this@PersonalArchiveAuthActivity)
                    deepThinkerHolder?.summaryView?.movementMethod = LinkMovementMethod.getInstance()
                }
            }
            val content =
                getString(R.string.deep_thinker_description, privacyLink)
            // privacyLink is both inserted into content and named as the text to mark, so the
            // marked span is the same string that appears in the description.
            val sp = LinkSpanUtil.buildLinkSpan(
                this,
                content,
                arrayListOf(privacyLink),
                arrayListOf(privacyCallback)
            )
            deepThinkerHolder?.titleView?.text = getString(R.string.deep_thinker)
            deepThinkerHolder?.summaryView?.text = sp
            deepThinkerHolder?.summaryView?.movementMethod = LinkMovementMethod.getInstance()
        }
        if (personalServiceSwitch) {
            personalHolder?.root?.visibility = View.GONE
        } else {
            personalHolder?.titleView?.text = getString(R.string.personalized_info_and_service)
            personalHolder?.summaryView?.text = getString(R.string.personalized_info_and_service_description)
        }
        // With only one row visible, the divider has nothing to separate, so it is hidden.
        if (deepThinkerSwitch || personalServiceSwitch) {
            contentView.findViewById<View>(R.id.divider_line).visibility = View.GONE
        }
    }

    /**
     * This only logs the reason and records the code; finishing is left to the dialog's dismiss
     * listener.
     */
    private fun finishWithResult(result: String, resultCode: Int) {
        PsnLog.instance.debugLazy("PersonalArchiveAuthActivity") { buildLogMessage(result) }
        setResult(resultCode)
    }

    /**
     * Both row switches call this method. The changed button is ignored, and the state comes from
     * isChecked together with both holders' switches. For example, unchecking deep thinking passes
     * false and disables agree; checking it again while personalized stays checked enables it.
     */
    private fun updateAgreeButton(button: CompoundButton?, isChecked: Boolean) {
        dialog?.let {
            val positiveButton = it.getButton(DialogInterface.BUTTON_POSITIVE)
            if (positiveButton != null) {
                positiveButton.isEnabled = isChecked && deepThinkerHolder?.switchWidget?.isChecked == true &&
                        personalHolder?.switchWidget?.isChecked == true
            }
        }
    }

    /**
     * Wraps one dialog row: a title, a summary and a switch, all looked up by id under root.
     */
    internal data class LayoutHolder(
        val root: View,
        private val listener: CompoundButton.OnCheckedChangeListener
    ) {
        val titleView: TextView? = root.findViewById(android.R.id.title)
        val summaryView: TextView? = root.findViewById(android.R.id.summary)
        val switchWidget: COUISwitch = root.findViewById(R.id.switchWidget)

        init {
            // The switch is checked before the listener is attached, so creating a holder does not
            // call updateAgreeButton.
            switchWidget.isChecked = true
            switchWidget.setOnCheckedChangeListener(listener)
        }
    }

    companion object
}
