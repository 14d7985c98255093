/*
 * Shows one on/off switch per source package listed by EngineConfigManager, skipping packages
 * whose app name cannot be resolved. initView builds the list in a coroutine. Each switch's
 * starting state is read from the view model, and every click passes the new state back to it.
 * When the view model's switchKeys list changes, the matching switches are turned off. App icons
 * load on a background scope and are set on the main thread after the switch is already shown.
 */
package com.oplus.persona.ui.setting

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import com.garberex.appcompat.preference.COUISwitchPreference
import com.oplus.persona.aiengine.R
import com.oplus.persona.business.engine.config.EngineConfigManager
import com.oplus.persona.common.cpu.AppCoroutineScope
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.utils.AppInfoUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.JvmStatic

class PersonaDatasourceSettingFragment : SettingBaseFragment(),
    Preference.OnPreferenceClickListener {

    private val viewModel: PersonaDatasourceSettingViewModel by viewModels()

    /**
     * Lazy lookup of the container that receives the generated switches; it is null if the
     * preference XML has no group with this key.
     */
    private val listGroup by lazy {
        findPreference<PreferenceGroup>("persona_datasource_list")
    }
    companion object {
        private const val TAG = "PersonaDatasourceSettingFragment"

        @JvmStatic
        fun newInstance(): PersonaDatasourceSettingFragment {
            return PersonaDatasourceSettingFragment()
        }
    }

    override fun getLayoutResId(): Int = R.xml.persona_datasource_setting_preference
    override fun getTitle(): String = getString(R.string.persona_datasource_title)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun initView() {
        loadPreferences()
        activity?.let {
            // The observer is bound to the hosting activity's lifecycle rather than the
            // fragment's, and does nothing if the fragment is not attached.
            viewModel.switchKeys.observe(it) {
                PsnLog.instance.info(TAG, "observe switchKeys:$it")
                for (key in it) {
                    // Switches are added asynchronously by loadPreferences, so any key whose
                    // switch is not in the group yet, or was never created, is skipped.
                    val preference = listGroup?.findPreference<COUISwitchPreference>(key) ?: continue
                    preference.isChecked = false
                }
            }
        }
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        val key = preference.key
        // The only listener registered here is on switches built by createPreference, so the cast
        // holds for those.
        val switchPreference = preference as COUISwitchPreference
        findPreference<Preference>(key)
        PsnLog.instance.info(TAG, "update switch:${switchPreference.isChecked}")
        viewModel.setDatasourceSwitch(key, switchPreference.isChecked)
        return true
    }

    private fun loadPreferences() {
        lifecycleScope.launch(Dispatchers.Main) {
            EngineConfigManager.allSourcePackages.forEach {
                val preference = createPreference(it) ?: return@forEach
                listGroup?.addPreference(preference)
            }
        }
    }

    /**
     * Suspends on the view model lookup, so it must be called from a coroutine; returns null when
     * the package has no app name.
     */
    suspend fun createPreference(packageName: String): COUISwitchPreference? {
        val title = AppInfoUtil.getAppName(packageName) ?: return null

        val switchPreference = COUISwitchPreference(requireContext())
        switchPreference.key = packageName
        switchPreference.title = title
        switchPreference.isVisible = true
        val isChecked = viewModel.isDatasourceSwitchOn(packageName)
        switchPreference.isChecked = isChecked
        // Nothing is written to shared preferences; the view model holds the state and is read
        // each time the switch is built.
        switchPreference.isPersistent = false

        switchPreference.onPreferenceClickListener =
            Preference.OnPreferenceClickListener { onPreferenceClick(it) }
        PsnLog.instance.debug(TAG, "isChecked:${switchPreference.isChecked}")
        // Load the app icon in the background and apply it on the main thread.
        AppCoroutineScope.launch {
            // The icon is sized by the dimension resource; a null drawable leaves the switch
            // without an icon.
            val drawable = AppInfoUtil.loadDrawableIcon(packageName, R.dimen._42dp)
            withContext(Dispatchers.Main) {
                drawable?.let {
                    switchPreference.icon = it
                }
            }
        }
        return switchPreference
    }
}
