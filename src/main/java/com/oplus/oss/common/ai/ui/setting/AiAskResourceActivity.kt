/*
 * Shows the AI search settings screen: a master switch, plus one switch per AI search resource
 * underneath it. The activity only hosts AiAskResourceFragment. The fragment reads the resource
 * map on an IO coroutine and builds a switch for each resource that has an install package and a
 * display name. It then adds those switches to the category on the main thread and calls
 * setAllPreferenceState. setAllPreferenceState, which also runs in onResume, sets the master
 * switch from the device language, the ask-enable flag and the authorization flag, and enables or
 * disables the resource switches to match. Each resource switch stores its own boolean in
 * DmpSettings under its preference key, defaulting to true.
 */
package com.oplus.oss.common.ai.ui.setting

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.preference.Preference
import com.garberex.appcompat.preference.COUIPreferenceCategory
import com.garberex.appcompat.preference.COUISwitchPreference
import com.oplus.oss.R
import com.oplus.oss.common.ai.ui.BasePreferenceActivity
import com.oplus.oss.common.ai.ui.BasePreferenceFragment
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DmpSettings
import com.oplus.oss.config.aisearch.AISearchSettingData
import com.oplus.oss.config.oss.AIResourceConfig
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.route.thirdapp.ThirdAppHelper
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AiAskResourceActivity : BasePreferenceActivity() {

    class AiAskResourceFragment : BasePreferenceFragment() {
        companion object {
            private const val TAG = "AiAskAppListFragment"
            private const val KEY_SEARCH_SWITCH = "search_switch"
            private const val KEY_APP_LIST = "app_list"
        }

        /**
         * Both fields are bound by initView, which onCreatePreferences calls before
         * addPreferences, so the main-thread block and onResume can use them.
         */
        private lateinit var aiSwitchPreference: COUISwitchPreference
        private lateinit var resourcePreference: COUIPreferenceCategory

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            super.onCreatePreferences(savedInstanceState, rootKey)
            addPreferencesFromResource(R.xml.fragment_ask_resource)
            initView()
            addPreferences()
        }

        private fun addPreferences() {
            // The resource lookup, title lookup and icon drawing all run off the main thread. The
            // switches are attached to the category only inside the Main block below.
            CoroutineScope(Dispatchers.IO).launch {
                val allResources =
                    RUSManager.getInstance().rusConfig.aiSearchConfig.aiSearchResource
                DmpLog.info(TAG, "all resource ${allResources.keys}")
                val tempPreferenceList = arrayListOf<COUISwitchPreference>()
                for ((resource, config) in allResources.entries) {
                    // Resources with no install package are skipped. The null-context check skips
                    // every remaining entry once the fragment is detached, because requireContext
                    // would throw.
                    if (config.installPackage.isEmpty() || context == null) {
                        DmpLog.info(TAG, "uninstall resource $resource ${config.originalPackage}")
                        continue
                    }
                    COUISwitchPreference(requireContext()).apply {
                        // The key doubles as the DmpSettings key. For example, resource gallery
                        // gives ai_support_app_name_gallery, which is read here and in
                        // setResourcePreferenceChecked.
                        key = "ai_support_app_name_$resource"
                        // Only resources with a known display name are listed
                        getAppName(resource, config)?.let {
                            title = it
                            // The icon comes from the first install package only.
                            icon = this@AiAskResourceFragment.getIcon(config.installPackage[0])
                            isChecked =
                                DmpSettings.getBoolean(key, true)
                            onPreferenceChangeListener =
                                Preference.OnPreferenceChangeListener { preference, newValue ->
                                    onPreferenceChange(preference, newValue)
                                }
                            isCustomIconRadius = true
                            tempPreferenceList.add(this)
                        }
                    }
                }
                withContext(Dispatchers.Main) {
                    // The fragment may have been detached while the IO work ran. Returning here
                    // keeps the code below from touching the category or calling requireContext.
                    if (!isAdded) return@withContext
                    for (switchPreference in tempPreferenceList) {
                        resourcePreference.addPreference(switchPreference)
                    }
                    // This runs after the switches are attached so that they pick up the current
                    // enabled and checked state too.
                    setAllPreferenceState()
                }
            }
        }

        override fun onResume() {
            super.onResume()
            setAllPreferenceState()
        }

        private fun getAppName(resource: String, aiResourceConfig: AIResourceConfig): String? {
            // This resource takes its title from the installed app's label for config.package,
            // and is left out when that package is absent.
            if (resource == "com.oplus.aimemory#donate_AIMemory") {
                return ThirdAppHelper.getApplicationName(requireActivity(), aiResourceConfig.`package`)
            }
            // Both note resources share one title string. Any resource not listed returns null,
            // and addPreferences then leaves it off the screen.
            val id = when (resource) {
                "com.coloros.note#note" -> R.string.ai_note_name
                "com.oneplus.note#note" -> R.string.ai_note_name
                "file" -> R.string.ai_file_name
                "gallery" -> R.string.ai_photo_name
                "calendar" -> R.string.ai_calendar_name
                "settings" -> {
                    R.string.ai_settings_name
                }

                else -> return null
            }
            return getString(id)
        }

        private fun initView() {
            // Both keys must exist in fragment_ask_resource, or the !! throws while the fragment
            // is being created.
            aiSwitchPreference = findPreference<COUISwitchPreference>(KEY_SEARCH_SWITCH)!!
            resourcePreference = findPreference<COUIPreferenceCategory>(KEY_APP_LIST)!!
            aiSwitchPreference.apply {
                onPreferenceChangeListener =
                    Preference.OnPreferenceChangeListener { _, newValue ->
                        val isEnabled = newValue as Boolean
                        if (isEnabled) {
                            // Turning the switch on without stored authorization opens
                            // AiAskAuthorizeActivity and returns false, so the switch stays off.
                            // onResume rereads both flags when the user comes back.
                            if (!AISearchSettingData.getUseAuthorization(false)) {
                                startActivity(
                                    Intent(
                                        this@AiAskResourceFragment.context,
                                        AiAskAuthorizeActivity::class.java
                                    )
                                )
                                return@OnPreferenceChangeListener false
                            }
                            AISearchSettingData.setAskEnable(requireContext(), true)
                            setResourcePreferenceEnabled(true)
                        } else {
                            AISearchSettingData.setAskEnable(requireContext(), false)
                            setResourcePreferenceEnabled(false)
                        }
                        // Returning true lets the switch keep its new checked state.
                        true
                    }
            }
        }

        /**
         * The master switch is usable only when the default locale language is en. For any other
         * language, it is forced off and disabled with a different summary, and so is every
         * resource switch.
         */
        fun setAllPreferenceState() {
            val isEnLang = Locale.getDefault().language == "en"
            if (isEnLang) {
                val askEnable = AISearchSettingData.askEnable(requireContext())
                val aiProtocolEnable = AISearchSettingData.getUseAuthorization(false)
                DmpLog.info(TAG, "setSwitchValue askEnable=$askEnable protocolEnable=$aiProtocolEnable")
                // The switch shows on only when both flags are true. For example, askEnable true
                // without authorization shows it off and disables the resource switches.
                aiSwitchPreference.isChecked = askEnable && aiProtocolEnable
                aiSwitchPreference.summary = getString(R.string.ai_search_switch_summary)
                aiSwitchPreference.isEnabled = true
                setResourcePreferenceEnabled(askEnable && aiProtocolEnable)
            } else {
                aiSwitchPreference.summary = getString(R.string.search_support_lang_export)
                aiSwitchPreference.isChecked = false
                aiSwitchPreference.isEnabled = false
                setResourcePreferenceEnabled(false)
            }
            // Checked states are reloaded from DmpSettings in both language branches.
            setResourcePreferenceChecked()
        }

        private fun setResourcePreferenceEnabled(isEnabled: Boolean) {
            // The cast requires every child of the category to be a COUISwitchPreference.
            for (index in 0 until resourcePreference.preferenceCount) {
                val preference =
                    resourcePreference.getPreference(index) as COUISwitchPreference
                preference.isEnabled = isEnabled
            }
        }

        private fun setResourcePreferenceChecked() {
            for (index in 0 until resourcePreference.preferenceCount) {
                val preference =
                    resourcePreference.getPreference(index) as COUISwitchPreference
                preference.isChecked = DmpSettings.getBoolean(preference.key, true)
            }
        }

        private fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            // newValue comes from a switch, so it is a Boolean. Storing it under the preference
            // key lets setResourcePreferenceChecked and the next addPreferences read it back.
            DmpSettings.setBoolean(preference.key, newValue as Boolean)
            return true
        }

        override fun getTitle(): String {
            return getString(R.string.ai_search)
        }

        /**
         * Turns off the master switch, the ask flag and the resource switches when no switch other
         * than the one with this key is checked. That covers the case where the last checked
         * switch is being turned off.
         */
        private fun checkAllPreferenceClose(key: String) {
            for (index in 0 until resourcePreference.preferenceCount) {
                val preference = resourcePreference.getPreference(index) as COUISwitchPreference
                if (preference.isChecked && preference.key != key) {
                    return
                }
            }
            aiSwitchPreference.isChecked = false
            AISearchSettingData.setAskEnable(requireContext(), false)
            setResourcePreferenceEnabled(false)
            DmpLog.info(TAG, "all resource invalid")
        }

        private fun dp2px(context: Context, dpValue: Float): Int {
            // Adding HALF before truncating rounds to the nearest pixel. For example, 36dp at
            // density 2.625 gives 94.5 + 0.5 = 95.
            return (dpValue * context.resources.displayMetrics.density + HALF).toInt()
        }

        /**
         * Redraws the app icon into a square bitmap of ICON_SIZE dp so that every resource icon
         * has the same size. PackageManager.getApplicationIcon throws NameNotFoundException for a
         * package that is not installed.
         */
        private fun getIcon(packageName: String): Drawable {
            // 1. 通过包名获取对应的应用图标
            val appIcon: Drawable =
                requireActivity().packageManager.getApplicationIcon(packageName)

            // 2. 创建一个Bitmap对象，作为绘制图标的画布
            val bitmap = Bitmap.createBitmap(
                dp2px(requireContext(), ICON_SIZE), // 设置宽度为36dp
                dp2px(requireContext(), ICON_SIZE), // 设置高度为36dp
                Bitmap.Config.ARGB_8888
            )

            // 3. 创建一个Canvas对象，用于在Bitmap上绘制图标
            val canvas = Canvas(bitmap)

            // 4. 设置图标的大小为36dp
            appIcon.setBounds(0, 0, canvas.width, canvas.height)
            // 5. 将图标绘制到Canvas上
            appIcon.draw(canvas)
            // 6. 返回一个BitmapDrawable对象，用于在UI中显示
            return BitmapDrawable(resources, bitmap)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)

        // The fragment is added only on first creation. After recreation, the fragment manager
        // restores the existing fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            val fragment = AiAskResourceFragment()
            supportFragmentManager.beginTransaction()
                .add(R.id.layout_base, fragment)
                .commit()
        }

        supportActionBar?.setHomeButtonEnabled(false)
    }
}
