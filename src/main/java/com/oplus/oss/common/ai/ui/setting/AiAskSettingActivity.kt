/*
 * Hosts a settings screen that turns an AI search feature on and off and describes what it can
 * search. The activity adds one preference fragment, swaps in a fresh copy when the folding mode
 * changes, and starts a self-update check. The fragment loads one of two preference XMLs, reads
 * the saved switch state on every resume, and sends switch changes through consent, authorization
 * or confirmation steps before any stored flag changes. Each step chooses between two stores,
 * SuperBrennoSettingData and AISearchSettingData, by `brennoSupportVersion()`. The footer text is
 * built from remote resource config on a background thread, then applied on the main thread.
 */
package com.oplus.oss.common.ai.ui.setting

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.widget.TextView
import android.widget.Toast

import androidx.preference.Preference

import com.garberex.appcompat.dialog.COUIAlertDialogBuilder
import com.garberex.appcompat.preference.COUIJumpPreference
import com.garberex.appcompat.preference.COUIPagerFooterPreference
import com.garberex.appcompat.preference.COUISwitchPreference
import com.oplus.oss.R
import com.oplus.oss.common.ai.ui.BasePreferenceActivity
import com.oplus.oss.common.ai.ui.BasePreferenceFragment
import com.oplus.oss.common.eventtrack.AIAskEvent
import com.oplus.oss.common.utils.DMPInfo
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.aisearch.AISearchSettingData
import com.oplus.oss.config.aisearch.SuperBrennoSettingData
import com.oplus.oss.config.oss.AIResourceConfig
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.route.thirdapp.ThirdAppHelper
import com.oplus.oss.util.ScreenStateUtil
import com.valberen.sauaar.client.SauSelfUpdateAgent
import com.support.dialog.R as DialogR

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class AiAskSettingActivity : BasePreferenceActivity() {
    /**
     * Folding mode from the last time the fragment was built; -1 only until onCreate stores the
     * real mode.
     */
    private var lastScreenMode = -1

    /**
     * Only a real change in folding mode rebuilds the screen, so other configuration changes
     * (orientation, font scale) leave the current fragment in place.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val foldingMode: Int = ScreenStateUtil.getFoldingMode(this)
        if (foldingMode != this.lastScreenMode) {
            // A new fragment instance runs onCreatePreferences and onResume again, so the
            // preference XML and the switch state are reloaded for the new screen layout.
            supportFragmentManager.beginTransaction()
                .replace(R.id.layout_base, AISearchSettingFragment())
                .commit()
            this.lastScreenMode = foldingMode
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_base)
        // After recreation the FragmentManager restores the old fragment itself, so adding another
        // one here would stack two copies in layout_base.
        if (bundle == null) {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.layout_base, AISearchSettingFragment())
                .commit()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        checkUpdate()
        // Storing the mode here gives onConfigurationChanged a baseline to compare against, so its
        // first call doesn't rebuild the screen for no reason.
        lastScreenMode = ScreenStateUtil.getFoldingMode(this)
        val currentTimeMillis = System.currentTimeMillis()
        // The page-view event carries the timestamp and the AISearchSettingData enabled flag, even
        // on devices where the switch reads SuperBrennoSettingData.
        AIAskEvent.traceSettingPage(
            AIAskEvent.AIAskSettingPageEvent(
                currentTimeMillis.toString(),
                AISearchSettingData.askEnable(this@AiAskSettingActivity).toString()
            )
        )
    }

    private fun checkUpdate() {
        // Runs the self-update check with a centered dialog style and dialog content text color.
        SauSelfUpdateAgent.SauSelfUpdateBuilder(this, DialogR.style.COUIAlertDialog_Center)
            .setTextColorByRID(DialogR.color.coui_alert_dialog_content_text_color)
            .build().sauCheckSelfUpdate()
    }

    class AISearchSettingFragment : BasePreferenceFragment() {

        companion object {
            /**
             * These keys must match the preference keys in both fragment_ask_setting XMLs, because
             * initView looks up each entry by key.
             */
            const val KEY_SEARCH_SWITCH = "key_dmp_ai_search"
            const val KEY_SEARCH_RESOURCE = "search_resource"
            const val KEY_SEARCH_TIP = "search_tip"
            const val KEY_SEARCH_ABOUT = "search_about"
            const val KEY_SEARCH_PRIVACY = "search_privacy"
            const val KEY_PERSONAL_INFORMATION = "collect_personal_information"
            const val KEY_THIRD_PARTY_INFORMATION = "third_party_information"

            private const val TAG = "AISearchSettingFragment"

            // 支持查询检索资源个数
            private const val RES_SIZE_3 = 3
            /**
             * Distinct resource counts that have their own footer string; getResourceRes maps each
             * one to a format string.
             */
            private const val RES_SIZE_4 = 4
            private const val RES_SIZE_5 = 5
            private const val RES_SIZE_6 = 6
            private const val RES_SIZE_7 = 7
            private const val RES_SIZE_8 = 8
            private const val RES_SIZE_9 = 9
            private const val RES_SIZE_10 = 10
            private const val RES_SIZE_11 = 11
            private const val RES_SIZE_12 = 12
            private const val RES_SIZE_13 = 13
            private const val RES_SIZE_14 = 14
            private const val RES_SIZE_15 = 15
        }

        /**
         * Set in initView, which runs from onCreatePreferences before onResume, so later reads
         * happen only after they are assigned.
         */
        private lateinit var switchPreference: COUISwitchPreference
        private lateinit var searchResource: COUIJumpPreference
        private lateinit var tipPreference: COUIPagerFooterPreference

        override fun getTitle(): String {
            return getString(R.string.ai_search)
        }

        override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
            super.onCreatePreferences(bundle, rootKey)
            // Picks one of two preference layouts. The rest of the fragment works with both, as
            // long as the switch, resource and tip keys exist in each.
            if (SuperBrennoSettingData.isAfterOS16()) {
                addPreferencesFromResource(R.xml.fragment_ask_setting_os16)
            } else {
                addPreferencesFromResource(R.xml.fragment_ask_setting)
            }
            initView()
        }

        private fun initView() {
            // `!!` throws if the loaded XML lacks one of these three entries. The other four are
            // nullable, and their setup is skipped when they are missing.
            switchPreference = findPreference(KEY_SEARCH_SWITCH)!!
            searchResource = findPreference(KEY_SEARCH_RESOURCE)!!
            tipPreference = findPreference(KEY_SEARCH_TIP)!!
            val aboutPreference: COUIJumpPreference? = findPreference(KEY_SEARCH_ABOUT)
            val privacyPreference: COUIJumpPreference? = findPreference(KEY_SEARCH_PRIVACY)
            val infoCollectionPreference: COUIJumpPreference? =
                findPreference(KEY_PERSONAL_INFORMATION)
            val infoSharePreference: COUIJumpPreference? =
                findPreference(KEY_THIRD_PARTY_INFORMATION)
            // The resource entry stays hidden, but setSwitchPreference still sets its on/off
            // assignment text.
            searchResource.isVisible = false
            switchPreference.isVisible = true
            infoCollectionPreference?.isVisible = SuperBrennoSettingData.brennoSupportVersion()
            infoSharePreference?.isVisible = SuperBrennoSettingData.brennoSupportVersion()
            switchPreference.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, value ->
                    val currentTimeMillis = System.currentTimeMillis()
                    // Inside a change listener this is still the state before the change, so the
                    // event records the old state and `value` holds the requested one.
                    val isChecked = switchPreference.isChecked
                    AIAskEvent.traceSettingSwitchClick(
                        AIAskEvent.AIAskSettingSwitchClickEvent(
                            currentTimeMillis.toString(),
                            isChecked.toString()
                        )
                    )
                    // Turning on either stores the enabled flags and returns true, or sends the
                    // user to a prerequisite step and returns false. When the user comes back,
                    // onResume re-reads the stored state so the switch shows the result.
                    if (value as Boolean) {
                        if (SuperBrennoSettingData.brennoSupportVersion()) {
                            // While the CTA protocol still needs to be shown, nothing is stored.
                            // The switch stays off until AiAskCTAAuthorizeActivity records
                            // consent.
                            if (SuperBrennoSettingData.needShowCTAProtocol()) {
                                showCTADialog()
                                return@OnPreferenceChangeListener false
                            }
                            SuperBrennoSettingData.setAiAskEnable(true)
                            AISearchSettingData.setAiAskAppDataDeleted(requireContext(), false)
                        } else {
                            // Two checks run in order: authorization first, then data collection.
                            // A user with neither sees only the authorization screen on this tap.
                            if (!AISearchSettingData.getUseAuthorization(false)) {
                                startActivity(
                                    Intent(
                                        context,
                                        AiAskAuthorizeActivity::class.java
                                    )
                                )
                                return@OnPreferenceChangeListener false
                            }
                            if (!AISearchSettingData.aiDataCollectEnable(requireContext())) {
                                showEnableCollectDataDialog()
                                return@OnPreferenceChangeListener false
                            }
                            AISearchSettingData.setAskEnable(requireContext(), true)
                            AISearchSettingData.setAiAskAppDataDeleted(requireContext(), false)
                        }
                        return@OnPreferenceChangeListener true
                    }
                    // In sell mode the switch cannot be turned off. setSwitchPreference also
                    // forces it on in that mode.
                    if (DMPInfo.getInstance().isSellMode()) {
                        Toast.makeText(context, R.string.sell_mode_close_notice, Toast.LENGTH_LONG)
                            .show()
                        return@OnPreferenceChangeListener false
                    }
                    // Turning off always returns false here. The switch is unchecked only when the
                    // user confirms in the dialog.
                    showTurnOffDialog()
                    return@OnPreferenceChangeListener false
                }
            aboutPreference?.setOnPreferenceClickListener {
                startActivity(
                    Intent(
                        context,
                        AiAskAboutActivity::class.java
                    )
                )
                true
            }
            privacyPreference?.setOnPreferenceClickListener {
                startActivity(
                    Intent(
                        context,
                        AiAskPrivacyActivity::class.java
                    )
                )
                true
            }
            searchResource.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                startActivity(
                    Intent(
                        context,
                        AiAskResourceActivity::class.java
                    )
                )
                true
            }
            infoCollectionPreference?.setOnPreferenceClickListener {
                // The string argument tells the statement screen which text to show. Collection
                // and third-party sharing each use a different one.
                AiAskStatementManager.startStatementActivity(
                    requireContext(),
                    "collectPersonalInfo"
                )
                true
            }
            infoSharePreference?.setOnPreferenceClickListener {
                AiAskStatementManager.startStatementActivity(
                    requireContext(),
                    "thirdPartInfo"
                )
                true
            }
        }

        override fun onResume() {
            super.onResume()
            // Runs on every resume, so state changed in the authorize, CTA or about screens shows
            // up when the user returns.
            setSwitchPreference()
            setFootPreferenceText()
        }

        private fun setFootPreferenceText() {
            // Reading the remote resource config runs on the IO dispatcher. Only the summary
            // update moves back to the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                val configs = RUSManager.getInstance()
                    .rusConfig.aiSearchConfig.aiSearchResource
                val resourceNames = ArrayList<String>()
                // Each config key that getResourceName can't resolve (no install package, unknown
                // key, detached fragment) is left out of the list.
                configs.forEach { (resource, config) ->
                    getResourceName(resource, config)?.let { resourceNames.add(it) }
                }
                // 对配置资源去重
                val resourceArr = resourceNames.distinct().toTypedArray()
                // The fragment may have been detached while the IO work ran. Without this check,
                // getString would throw on a detached fragment.
                withContext(Dispatchers.Main) {
                    if (context == null) {
                        DmpLog.error(TAG, "setFootPreferenceText context is null")
                        return@withContext
                    }
                    try {
                        // Example: five distinct names pick ai_footer_tip_res5 and fill its five
                        // placeholders. A count of 0–2 or above 15 gives 0, so the summary shows
                        // only the language tip.
                        val res = getResourceRes(resourceArr.size)
                        if (0 == res) {
                            tipPreference.summary = getSupportLangTip()
                            DmpLog.error(TAG, "resources do not support values ${resourceArr.contentToString()}")
                            return@withContext
                        }

                        // Any exception while formatting is caught below and logged, and the
                        // summary keeps its earlier value.
                        val resourceShow = getString(res, *resourceArr)
                        tipPreference.summary =
                            "${getSupportLangTip()}\n$resourceShow\n${getString(R.string.ai_footer_tip_gallery)}"
                    } catch (throwable: Throwable) {
                        DmpLog.error(TAG, "setFootPreferenceText failed: ${throwable.message}")
                    }
                }
            }
        }

        private fun getResourceName(resource: String, config: AIResourceConfig): String? {
            // Needs both an install package and an attached context. Otherwise the resource adds
            // nothing to the footer.
            if ((config.installPackage.isEmpty()) || (context == null)) {
                return null
            }
            // AI 备忘录的应用名称动态获取
            if (resource == "com.oplus.aimemory#donate_AIMemory") {
                // This name comes from the installed application named by `config.package`, so it
                // follows the app's own label, not a string in this module.
                return ThirdAppHelper.getApplicationName(requireActivity(), config.`package`)
            }

            // Several keys map to the same label. For example, all four note keys give
            // ai_note_name, and the distinct() call in setFootPreferenceText then merges them into
            // one footer entry.
            val res = when (resource) {
                "com.oneplus.note#note" -> R.string.ai_note_name
                "com.oneplus.note#todo" -> R.string.ai_note_name
                "com.coloros.note#note" -> R.string.ai_note_name
                "com.coloros.note#todo" -> R.string.ai_note_name
                "calendar" -> R.string.ai_calendar_name
                "file" -> R.string.ai_document_name
                "settings" -> R.string.ai_settings_name
                else -> 0
            }
            if (0 == res) {
                return null
            }
            return activity?.getString(res)
        }

        /**
         * 获取对应设备支持的资源个数提示语
         */
        private fun getResourceRes(resourceSize: Int): Int {
            // Returns a format string whose placeholder count equals resourceSize, or 0 when no
            // string exists for that count.
            val res = when (resourceSize) {
                RES_SIZE_3 -> R.string.ai_footer_tip_res3
                RES_SIZE_4 -> R.string.ai_footer_tip_res4
                RES_SIZE_5 -> R.string.ai_footer_tip_res5
                RES_SIZE_6 -> R.string.ai_footer_tip_res6
                RES_SIZE_7 -> R.string.ai_footer_tip_res7
                RES_SIZE_8 -> R.string.ai_footer_tip_res8
                RES_SIZE_9 -> R.string.ai_footer_tip_res9
                RES_SIZE_10 -> R.string.ai_footer_tip_res10
                RES_SIZE_11 -> R.string.ai_footer_tip_res11
                RES_SIZE_12 -> R.string.ai_footer_tip_res12
                RES_SIZE_13 -> R.string.ai_footer_tip_res13
                RES_SIZE_14 -> R.string.ai_footer_tip_res14
                RES_SIZE_15 -> R.string.ai_footer_tip_res15
                else -> 0
            }
            return res
        }

        /**
         * 根据语言以及国家码获取 对应设备提示语显示
         */
        private fun getSupportLangTip(): String {
            val languages = Locale.getDefault().language
            val locale = Locale.getDefault().country
            DmpLog.debug(TAG, "getSupportLangTip languages=$languages country=$locale")
            // Supported means Chinese in mainland China or English in any country. For example,
            // zh-TW and zh-HK get the other tip string.
            if ((languages == "zh" && locale == "CN") || (languages == "en")) {
                return getString(R.string.search_tip_search_lang_domestic)
            }
            return getString(R.string.search_tip_support_lang_domestic)
        }

        private fun setSwitchPreference() {
            val languages = Locale.getDefault().language
            val locale = Locale.getDefault().country
            DmpLog.debug(TAG, "setSwitchPreference languages=$languages country=$locale")
            // Uses the same locale rule as getSupportLangTip. For any other locale the switch is
            // shown off and disabled, whatever is stored.
            if ((languages == "zh" && locale == "CN") || (languages == "en")) {
                setSwitchPreferenceChecked()
                // 市场模式下，开关一直开启
                switchPreference.isChecked = switchPreference.isChecked ||
                        DMPInfo.getInstance().isSellMode()
            } else {
                // Outside the supported locales the summary changes to a language notice.
                // setSwitchPreferenceChecked restores the normal summary and re-enables the switch
                // when the locale matches again.
                switchPreference.summary = getString(R.string.search_support_lang_domestic)
                switchPreference.isChecked = false
                switchPreference.isEnabled = false
            }
            // The resource entry reads "on" only when all three legacy flags are set and the
            // language is English. A zh-CN device with the feature on still gets "close".
            val isEnAtPhone = Locale.getDefault().language == "en"
            searchResource.setAssignment(
                if (isAiEnable() && isEnAtPhone)
                    getString(R.string.ai_on)
                else getString(R.string.ai_close)
            )
        }

        private fun setSwitchPreferenceChecked() {
            if (SuperBrennoSettingData.brennoSupportVersion()) {
                // Newer devices use a single stored flag. Older ones require all three conditions
                // in isAiEnable.
                switchPreference.isChecked = SuperBrennoSettingData.aiAskEnable()
            } else {
                switchPreference.isChecked = isAiEnable()
            }
            switchPreference.summary = getString(R.string.ai_search_summary)
            switchPreference.isEnabled = true
        }

        private fun isAiEnable(): Boolean {
            val askEnable = AISearchSettingData.askEnable(requireContext())
            val collectEnable = AISearchSettingData.aiDataCollectEnable(requireContext())
            val protocolEnable = AISearchSettingData.getUseAuthorization(false)
            DmpLog.info(
                TAG,
                "setSwitchValue askEnable=$askEnable collectEnable=$collectEnable protocolEnable=$protocolEnable"
            )
            // The feature counts as on only when ask, data collection and authorization are all
            // true. One false flag shows the switch off.
            return askEnable && collectEnable && protocolEnable
        }

        private fun showCTADialog() {
            startActivity(
                Intent(
                    requireActivity(),
                    AiAskCTAAuthorizeActivity::class.java
                )
            )
        }

        /**
         * Reached only after authorization has passed, so when the user agrees, isAiEnable is true
         * after agree's refresh.
         */
        private fun showEnableCollectDataDialog() {
            COUIAlertDialogBuilder(requireActivity())
                .setTitle(R.string.ai_search_switch_notice)
                .setMessage(R.string.ai_search_switch_content)
                .setPositiveButton(
                    R.string.ai_open
                ) { dialog: DialogInterface, _: Int ->
                    agree(dialog = dialog)
                }
                .setNegativeButton(
                    R.string.ai_cancel
                ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                .setCancelable(true)
                .show()
        }

        private fun showTurnOffDialog() {
            val dialog = COUIAlertDialogBuilder(requireActivity())
                .setTitle(R.string.title_ai_ask_close)
                .setMessage(getTurnOffMessage())
                .setNeutralButton(
                    R.string.ai_ask_remain_close
                ) { _, _ ->
                    if (SuperBrennoSettingData.brennoSupportVersion()) {
                        // Turning off on newer devices clears the network flag along with the ask
                        // flag. The older path clears only the ask flag.
                        SuperBrennoSettingData.setAiAskEnable(false)
                        SuperBrennoSettingData.setArrowNetwork(false)
                    } else {
                        AISearchSettingData.setAskEnable(requireContext(), false)
                    }
                    // The switch is set directly here because the change listener returned false
                    // when the user first toggled it.
                    switchPreference.isChecked = false
                    AIAskEvent.traceSettingSwitchCloseDialog(
                        AIAskEvent.AIAskSettingSwitchCloseDialogEvent(
                            System.currentTimeMillis().toString(),
                            getString(R.string.ai_ask_remain_close)
                        )
                    )
                }
                .setNegativeButton(
                    R.string.ai_cancel
                ) { dialog, _ ->
                    dialog.dismiss()
                    AIAskEvent.traceSettingSwitchCloseDialog(
                        AIAskEvent.AIAskSettingSwitchCloseDialogEvent(
                            System.currentTimeMillis().toString(),
                            getString(R.string.ai_cancel)
                        )
                    )
                }
                .setCancelable(true).show()

            // Makes links in the close message clickable. Setting the movement method on the
            // message view after show() lets its spans respond to taps.
            if (dialog != null) {
                val messageTextView = dialog.findViewById<TextView>(android.R.id.message)
                messageTextView?.movementMethod = LinkMovementMethod.getInstance()
            }
        }

        private fun getTurnOffMessage(): SpannableStringBuilder {
            return SpannableStringBuilder(getString(R.string.msg_ai_ask_close))
        }

        private fun agree(dialog: DialogInterface) {
            // Writes all three flags that the older path needs before the switch can turn on.
            // setSwitchPreference then reads them back, so the switch is checked without the
            // change listener running again.
            AISearchSettingData.setAskEnable(requireContext(), true)
            AISearchSettingData.setAiDataCollectEnable(requireContext(), true)
            AISearchSettingData.setAiAskAppDataDeleted(requireContext(), false)
            dialog.dismiss()
            setSwitchPreference()
        }
    }
}
