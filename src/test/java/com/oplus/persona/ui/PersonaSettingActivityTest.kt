package com.oplus.persona.ui

import androidx.preference.Preference
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.ui.setting.PersonaSettingActivity
import com.oplus.persona.ui.setting.PersonaSettingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PersonaSettingActivityTest {

    @Test
    fun settingScreenShowsItsEntries() {
        AppContextHolder.setAppContext(RuntimeEnvironment.getApplication())
        val controller = Robolectric.buildActivity(PersonaSettingActivity::class.java)
        controller.get().setTheme(com.support.appcompat.R.style.Theme_COUI_Main)
        val activity = controller.setup().get()
        ShadowLooper.idleMainLooper()

        val fragment = activity.supportFragmentManager
            .findFragmentByTag(PersonaSettingFragment::class.java.simpleName) as PersonaSettingFragment
        for (key in listOf("app_open_persona_engine", "personal_archives", "common_info", "datasource", "about")) {
            assertNotNull(key, fragment.findPreference<Preference>(key))
        }
        // Neither switch is set on a fresh device, so the engine entry reads as off.
        assertEquals(false, fragment.findPreference<androidx.preference.SwitchPreferenceCompat>("app_open_persona_engine")!!.isChecked)
    }
}
